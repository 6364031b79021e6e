/*
 * A Spring Security user with no password, whose username also serves as the ID returned by
 * getKeycloakId.
 */
package com.renmevex.vrp.oidc.auth.vo;

import java.util.Collection;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.User;

public class KeycloakAcadiaUser extends User {

    public KeycloakAcadiaUser(String username, Collection<? extends GrantedAuthority> authorities) {
        // The empty password satisfies User, which rejects a null password.
        super(username, "", authorities);
    }

    public String getKeycloakId() {
        // Returns the username passed to the constructor.
        return getUsername();
    }
}
