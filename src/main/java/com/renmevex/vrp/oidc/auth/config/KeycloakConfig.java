/*
 * Binds Keycloak settings from properties under renmevex.oidc-auth.keycloak and builds the key
 * URLs that JwkTokenStore uses to verify tokens, while resourceId is checked against the token
 * audience.
 */
package com.renmevex.vrp.oidc.auth.config;

import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.util.StringUtils;

/**
 * Configuration Properties for Keycloak, specifically configures the Base URL Path and Realms / Domains.
 */
@ConfigurationProperties(prefix = "renmevex.oidc-auth.keycloak")
public class KeycloakConfig {
    private String baseAuthUrl;
    private String resourceId;
    private String participantRealm;
    private String enterpriseRealm;
    /**
     * The resource server configuration is switched on by this property in the environment, not by
     * reading this field.
     */
    private String enabled;
    /**
     * Format receiving baseAuthUrl as its first argument and a realm name as its second, e.g.
     * format "%s/x/%s" with base "B" and realm "P" gives "B/x/P".
     */
    private String certPathFormat;

    /**
     * Returns zero, one or two paths, participant realm first; a realm that is null or empty is
     * skipped, so with both unset the list is empty.
     */
    public List<String> buildCertificatePath(){
        List<String> certificatePaths = new ArrayList<>();
        if (!StringUtils.isEmpty(this.participantRealm)) {
           // A null certPathFormat here would make String.format throw, failing resource server
           // setup.
           certificatePaths.add(String.format(certPathFormat, baseAuthUrl, this.participantRealm));
        }
        if (!StringUtils.isEmpty(this.enterpriseRealm)) {
            certificatePaths.add(String.format(certPathFormat, baseAuthUrl, this.enterpriseRealm));
        }
        return certificatePaths;
    }

    public String getBaseAuthUrl() {
        return baseAuthUrl;
    }

    public String getResourceId() {
        return resourceId;
    }

    public String getParticipantRealm() {
        return participantRealm;
    }

    public String getEnterpriseRealm() {
        return enterpriseRealm;
    }

    public String getEnabled() {
        return enabled;
    }

    public String getCertPathFormat() {
        return certPathFormat;
    }

    public void setBaseAuthUrl(String baseAuthUrl) {
        this.baseAuthUrl = baseAuthUrl;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    public void setParticipantRealm(String participantRealm) {
        this.participantRealm = participantRealm;
    }

    public void setEnterpriseRealm(String enterpriseRealm) {
        this.enterpriseRealm = enterpriseRealm;
    }

    public void setEnabled(String enabled) {
        this.enabled = enabled;
    }

    public void setCertPathFormat(String certPathFormat) {
        this.certPathFormat = certPathFormat;
    }
}
