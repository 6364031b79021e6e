/*
 * Runs the example service through MockMvc against a KeycloakStandIn on a free local port and
 * checks the status each request gets. The server starts when the class loads, its base URL is
 * handed to the library as a dynamic property, and it is stopped after all tests. token signs
 * claims for a given realm, audience, roles and lifetime, and expect sends the result as a Bearer
 * header, or sends no header when the token is null.
 */
package com.renmevex.vrp.example;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import javax.servlet.http.Cookie;

import keycloak.KeycloakStandIn;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultMatcher;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * The jobs, run from the example service against the Keycloak stand-in.
 */
@SpringBootTest(classes = ExampleApplication.class)
@AutoConfigureMockMvc
class ExampleApplicationTest {

    /**
     * Started at class load so baseUrl is ready when Spring reads the dynamic property; port 0
     * lets the OS pick a free port.
     */
    static final KeycloakStandIn keycloak = start();

    @Autowired
    MockMvc mvc;

    static KeycloakStandIn start() {
        try {
            return new KeycloakStandIn(0);
        } catch (Exception exception) {
            // A static field initializer cannot throw checked exceptions, so a failure to bind is
            // wrapped and the test class fails to load.
            throw new IllegalStateException(exception);
        }
    }

    @DynamicPropertySource
    static void keycloakUrl(DynamicPropertyRegistry registry) {
        registry.add("renmevex.oidc-auth.keycloak.base-auth-url", keycloak::baseUrl);
    }

    @AfterAll
    static void stop() {
        keycloak.stop();
    }

    static String token(String realm, String audience, String roles, long expiresIn) throws Exception {
        // Seconds since the epoch, the unit of iat and exp; an expiresIn of -60 gives an exp one
        // minute in the past.
        long now = System.currentTimeMillis() / 1000;
        // roles is pasted raw into the JSON array, so callers pass quoted names such as
        // "\"admin\"", or an empty string for no roles.
        return keycloak.sign(realm, "{\"sub\":\"alice\",\"azp\":\"web\",\"aud\":\"" + audience
                + "\",\"realm_access\":{\"roles\":[" + roles + "]},\"iat\":" + now + ",\"exp\":" + (now + expiresIn) + "}");
    }

    void expect(MockHttpServletRequestBuilder request, String token, ResultMatcher status) throws Exception {
        mvc.perform(token == null ? request : request.header("Authorization", "Bearer " + token)).andExpect(status);
    }

    @Test
    void bothRealmsGuardApiAndMapClaims() throws Exception {
        expect(get("/api/me"), null, status().isUnauthorized());
        expect(get("/api/me"), token("enterprise", "example-service", "", 300), status().isOk());
        mvc.perform(get("/api/me").header("Authorization", "Bearer " + token("participant", "example-service", "\"user\"", 300)))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.keycloakId").value("alice"))
                .andExpect(jsonPath("$.authorities[0]").value("user"));
    }

    @Test
    void badTokensAreRefused() throws Exception {
        String good = token("participant", "example-service", "", 300);
        expect(get("/api/me"), token("participant", "other-service", "", 300), status().isForbidden());
        expect(get("/api/me"), token("unknown", "example-service", "", 300), status().isUnauthorized());
        // Swapping the last four signature characters breaks the RS256 signature while the header
        // and claims still decode.
        expect(get("/api/me"), good.substring(0, good.length() - 4) + "AAAA", status().isUnauthorized());
        expect(get("/api/me"), token("participant", "example-service", "", -60), status().isUnauthorized());
    }

    @Test
    void openEndpointsAnswerWithoutTokenForTheirMethods() throws Exception {
        expect(get("/api/open/x"), null, status().isOk());
        expect(put("/api/open/x"), null, status().isOk());
        expect(get("/api/catalog/x"), null, status().isOk());
        // Each open prefix is open only for some methods: catalog for GET, signup for POST, and
        // open at least for GET and PUT.
        expect(post("/api/catalog/x"), null, status().isUnauthorized());
        expect(post("/api/signup/x"), null, status().isOk());
        expect(get("/api/signup/x"), null, status().isUnauthorized());
    }

    @Test
    void tokenIsReadFromCookie() throws Exception {
        // No Authorization header is sent, so only CookieBearerTokenExtractor's cookie fallback
        // can find the token.
        mvc.perform(get("/api/me").cookie(new Cookie("access_token", token("participant", "example-service", "", 300))))
                .andExpect(status().isOk());
    }

    @Test
    void methodSecuritySeesRealmRoles() throws Exception {
        expect(get("/api/admin"), token("participant", "example-service", "\"admin\"", 300), status().isOk());
        // The token itself is valid, so a missing admin authority gives 403 from @PreAuthorize
        // rather than 401.
        expect(get("/api/admin"), token("enterprise", "example-service", "\"user\"", 300), status().isForbidden());
    }
}
