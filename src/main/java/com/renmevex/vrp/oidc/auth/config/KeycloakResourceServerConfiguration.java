package com.renmevex.vrp.oidc.auth.config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpMethod;
import org.springframework.security.config.annotation.method.configuration.EnableGlobalMethodSecurity;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.oauth2.config.annotation.web.configuration.ResourceServerConfiguration;
import org.springframework.security.oauth2.config.annotation.web.configuration.ResourceServerConfigurer;
import org.springframework.security.oauth2.config.annotation.web.configuration.ResourceServerConfigurerAdapter;
import org.springframework.security.oauth2.config.annotation.web.configurers.ResourceServerSecurityConfigurer;
import org.springframework.security.oauth2.provider.token.AccessTokenConverter;
import org.springframework.security.oauth2.provider.token.DefaultTokenServices;
import org.springframework.security.oauth2.provider.token.store.jwk.JwkTokenStore;

/**
 * Configuration for the Keycloak Realms and Base Paths to validate and extract the token
 * claims information. Required and Enabled when using Keycloak. {@link CookieBearerTokenExtractor}
 */
@ConditionalOnProperty("renmevex.oidc-auth.keycloak.enabled")
@EnableGlobalMethodSecurity(prePostEnabled = true, securedEnabled = true)
@Configuration
public class KeycloakResourceServerConfiguration {

    private static final Logger log = LoggerFactory.getLogger(KeycloakResourceServerConfiguration.class);
    private final KeycloakConfig keycloakConfig;
    private final ExposedEndPoints exposedEndPoints;

    public KeycloakResourceServerConfiguration(KeycloakConfig keycloakConfig, ExposedEndPoints exposedEndPoints) {
        this.keycloakConfig = keycloakConfig;
        this.exposedEndPoints = exposedEndPoints;
    }

    /**
     * Configure the Resource Server for Participant and Enterprise Resources.
     */
    @Bean
    protected ResourceServerConfiguration participantResources() {
        // Anonymous subclass only adds a log line when configurers are set.
        ResourceServerConfiguration resourceServerConfiguration = new ResourceServerConfiguration() {
            @Override
            public void setConfigurers(List<ResourceServerConfigurer> configurers) {
                log.info("Setting Configure for Participant Resources");
                super.setConfigurers(configurers);
            }
        };
        resourceServerConfiguration.setConfigurers(Collections.singletonList(new ParticipantResourceServerConfigurerAdapter()));
        resourceServerConfiguration.setOrder(1);
        return resourceServerConfiguration;

    }

    /**
     * Provides the underlying @{@link HttpSecurity} configuration which defines the intercept-urls and roles.
     */
    private class ParticipantResourceServerConfigurerAdapter extends ResourceServerConfigurerAdapter {
        @Override
        public void configure(HttpSecurity http) throws Exception {
            addOpenResourceForAllMethods(http);
            addOpenResourceForGetMethod(http);
            addOpenResourceForPostMethod(http);
            http.authorizeRequests().antMatchers("/api/**").authenticated();
        }

        /**
         * When Exposed End points for GET method is configured, all these END POINTS will be registered w.r.t. GET method.
         */
        private void addOpenResourceForGetMethod(HttpSecurity http) throws Exception {
            List<String> urls = new ArrayList<>();
            // ExposedEndPoints is injected, yet a null check is kept.
            if(exposedEndPoints != null) {
                if (!isEmpty(exposedEndPoints.getOpenGetEndpoints())) {
                    urls.addAll(Arrays.asList(exposedEndPoints.getOpenGetEndpoints()));
                }
            }
            // Unlike the POST and all-method helpers, this always registers a matcher, even with
            // an empty pattern list.
            http.authorizeRequests().antMatchers(HttpMethod.GET, urls.toArray(new String[0])).permitAll();
        }

        /**
         * When Exposed End points for POST method is configured, all these END POINTS will be registered w.r.t. POST method.
         */
        private void addOpenResourceForPostMethod(HttpSecurity http) throws Exception {
            if(exposedEndPoints != null) {
                if(!isEmpty(exposedEndPoints.getOpenPostEndpoints())){
                    http.authorizeRequests().
                            antMatchers(HttpMethod.POST, exposedEndPoints.getOpenPostEndpoints()).
                            permitAll();
                }
            }
        }

        /**
         * When Exposed End points for All method is configured, all these END POINTS will be registered w.r.t. All method.
         */
        private void addOpenResourceForAllMethods(HttpSecurity http) throws Exception {
            if(exposedEndPoints != null) {
                if (!isEmpty(exposedEndPoints.getOpenEndpoints())) {
                    http.authorizeRequests().
                            antMatchers(exposedEndPoints.getOpenEndpoints()).
                            permitAll();
                }
            }
        }

        <T> boolean isEmpty(T[] array) {
            return array == null || array.length == 0;
        }

        /**
         * Builds the {@link ResourceServerSecurityConfigurer} based on the configured builder.
         * Adds the logic for validating the token claims and extracting the roles.
         */
        @Override
        public void configure(ResourceServerSecurityConfigurer resources) throws Exception {
            AccessTokenConverter accessTokenConverter = new KeycloakJwtAccessTokenConverter();

            // Tokens are verified against the keys of every configured realm, so participant and
            // enterprise tokens are both accepted; with no realms configured the list is empty.
            JwkTokenStore tokenStore = new JwkTokenStore(keycloakConfig.buildCertificatePath(), accessTokenConverter, null);

            DefaultTokenServices tokenServices = new DefaultTokenServices();
            tokenServices.setTokenStore(tokenStore);

            // resourceId is checked against the token audience; CookieBearerTokenExtractor
            // decides where the token is read from.
            resources.resourceId(keycloakConfig.getResourceId()).tokenServices(tokenServices)
                .tokenExtractor(new CookieBearerTokenExtractor());
        }

    }
}
