package com.renmevex.vrp.oidc.auth.config;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Configures array of Exposed Endpoints / URL(s) which are allowed for unauthenticated / open access.
 */
@ConfigurationProperties(prefix = "renmevex.oidc-auth.resources")
public class ExposedEndPoints {
    /**
     * Patterns opened for GET only; a null or empty array leaves no GET pattern open.
     */
    private String[] openGetEndpoints;
    private String[] openPostEndpoints;
    /**
     * Patterns opened for every HTTP method, registered ahead of the GET and POST lists.
     */
    private String[] openEndpoints;

    public String[] getOpenGetEndpoints() {
        return openGetEndpoints;
    }

    public String[] getOpenPostEndpoints() {
        return openPostEndpoints;
    }

    public String[] getOpenEndpoints() {
        return openEndpoints;
    }

    public void setOpenGetEndpoints(String[] openGetEndpoints) {
        this.openGetEndpoints = openGetEndpoints;
    }

    public void setOpenPostEndpoints(String[] openPostEndpoints) {
        this.openPostEndpoints = openPostEndpoints;
    }

    public void setOpenEndpoints(String[] openEndpoints) {
        this.openEndpoints = openEndpoints;
    }
}
