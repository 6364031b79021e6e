/*
 * Unit checks on the library's parts, without the example service or a Keycloak server: the
 * auto-configuration's enabled switch, how certificate URLs are built from realms, which token
 * source the extractor prefers, and how token claims turn into an OAuth2Authentication.
 */
package com.renmevex.vrp.oidc.auth.config;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;

import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.context.runner.WebApplicationContextRunner;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.security.oauth2.config.annotation.web.configuration.ResourceServerConfiguration;
import org.springframework.security.oauth2.provider.OAuth2Authentication;

class OidcAuthRulesTest {

    @Test
    void disabledSwitchAddsNoResourceServer() {
        // Only these two auto-configurations are built, so with enabled=false KeycloakConfig must
        // still exist while ResourceServerConfiguration must not.
        new WebApplicationContextRunner()
                .withConfiguration(AutoConfigurations.of(ExternalOidcAuthConfig.class, KeycloakResourceServerConfiguration.class))
                .withPropertyValues("renmevex.oidc-auth.keycloak.enabled=false")
                .run(context -> assertThat(context).hasSingleBean(KeycloakConfig.class)
                        .doesNotHaveBean(ResourceServerConfiguration.class));
    }

    @Test
    void unsetRealmIsSkipped() {
        KeycloakConfig config = new KeycloakConfig();
        config.setCertPathFormat("%s/realms/%s/certs");
        config.setBaseAuthUrl("http://kc");
        config.setEnterpriseRealm("enterprise");
        assertThat(config.buildCertificatePath()).containsExactly("http://kc/realms/enterprise/certs");
    }

    @Test
    void headerWinsOverCookie() {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.addHeader("Authorization", "Bearer from-header");
        request.setCookies(new Cookie("access_token", "from-cookie"));
        // extract returns the token as the principal; the superclass finds the header first, so
        // the cookie branch never runs.
        assertThat(new CookieBearerTokenExtractor().extract(request).getPrincipal()).isEqualTo("from-header");
    }

    @Test
    void claimsBecomeTheAuthentication() {
        KeycloakJwtAccessTokenConverter converter = new KeycloakJwtAccessTokenConverter();
        // A space-separated scope splits into a set, an aud list gives several resource ids, and
        // azp becomes the client id; with no sub the result is client-only.
        OAuth2Authentication client = converter.extractAuthentication(
                Map.of("scope", "openid email", "aud", List.of("a", "b"), "azp", "web"));
        assertThat(client.getOAuth2Request().getScope()).containsExactly("openid", "email");
        assertThat(client.getOAuth2Request().getResourceIds()).containsExactly("a", "b");
        assertThat(client.getOAuth2Request().getClientId()).isEqualTo("web");
        assertThat(client.isClientOnly()).isTrue();

        OAuth2Authentication user = converter.extractAuthentication(
                Map.of("sub", "alice", "aud", "a", "realm_access", Map.of("roles", "admin")));
        assertThat(user.getOAuth2Request().getResourceIds()).containsExactly("a");
        assertThat(user.isAuthenticated()).isTrue();
        assertThat(user.getAuthorities()).isEmpty();
    }
}
