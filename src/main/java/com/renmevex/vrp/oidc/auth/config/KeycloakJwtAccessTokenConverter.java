package com.renmevex.vrp.oidc.auth.config;

import com.renmevex.vrp.oidc.auth.vo.KeycloakAcadiaUser;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.oauth2.provider.OAuth2Authentication;
import org.springframework.security.oauth2.provider.OAuth2Request;
import org.springframework.security.oauth2.provider.token.store.JwtAccessTokenConverter;

/**
 * This class is required to convert the JWT bearer token and retrieve the claims which represents the
 * user or other resource and their respective roles.
 */
public class KeycloakJwtAccessTokenConverter extends JwtAccessTokenConverter {

    private static final Logger log = LoggerFactory.getLogger(KeycloakJwtAccessTokenConverter.class);
    /**
     * Given the claims from the JWT Bearer Token, extract the realm roles as authorities.
     */
    private static Collection<? extends GrantedAuthority> getGrantedAuthorities(Map<String, ?> map) {
        // Stays empty when the claim is absent or malformed, as KeycloakAcadiaUser rejects null.
        Collection<? extends GrantedAuthority> authorities = Collections.emptyList();
        try {
            if (map.containsKey("realm_access")) {
                // Casts assume the JSON shape realm_access.roles as a list of strings; any other
                // shape throws, which is caught below and only logged.
                Map<String, ?> realmAccess = (Map<String, ?>) map.get("realm_access");
                if (realmAccess.containsKey("roles")) {
                    String[] roles = ((List<String>) realmAccess.get("roles")).toArray(new String[0]);
                    authorities = AuthorityUtils.createAuthorityList(roles);
                }
            }
        }
        catch (Exception exception) {
            // Swallowed so a token with odd role claims still authenticates, just without
            // authorities.
            log.warn("Unable to extract roles/authorities from access token", exception);
        }
        return authorities;
    }

    /**
     * Converts the User credential, resource, roles, scoped from the Access Token Claims to an OAuth Authentication and
     * a username/password token.
     */
    @Override
    public OAuth2Authentication extractAuthentication(Map<String, ?> map) {

        Set<String> scope = Collections.emptySet();
        if (map.containsKey("scope")) {
            // The OAuth scope claim is one space-separated string; for "openid email" the set is
            // {openid, email}, in token order.
            scope = new LinkedHashSet<>(Arrays.asList(((String) map.get("scope")).split(" ")));
        }

        Set<String> resourceIds = Collections.emptySet();
        if (map.containsKey("aud")) {
            Object auds = map.get("aud");
            // aud may be a single string or an array, so both shapes are normalised into an
            // ordered set.
            if (auds instanceof Collection) {
                resourceIds = new LinkedHashSet<String>((Collection<String>) auds);
            }else {
                resourceIds = new LinkedHashSet<String>(Collections.singleton((String) auds));
            }
        }
        // azp, the authorized party, serves as client id and may be null if the claim is missing.
        String clientId = (String) map.get("azp");


        final Collection<? extends GrantedAuthority> authorities = getGrantedAuthorities(map);

        UsernamePasswordAuthenticationToken user = null;
        // Without a sub claim the authentication has no user part and represents the client alone.
        if (map.containsKey("sub")) {
            // The credential is a fixed placeholder, since a bearer token carries no password.
            user = new UsernamePasswordAuthenticationToken(new KeycloakAcadiaUser((String) map.get("sub"),authorities),"N/A", authorities);
        }

        // The request is marked approved because the token was already issued and validated
        // upstream.
        OAuth2Request request = new OAuth2Request(new HashMap<String, String>(), clientId, authorities, true, scope,
                resourceIds, null, null, null);

        return new OAuth2Authentication(request, user);
    }
}
