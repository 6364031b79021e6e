package com.renmevex.vrp.oidc.auth.config;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;

/**
 * Automatically registers the OIDC KeyCloak auth properties file into the spring context.
 */
@Configuration
@PropertySource("classpath:application-oidc-auth.properties")
@EnableConfigurationProperties({KeycloakConfig.class, ExposedEndPoints.class})
public class ExternalOidcAuthConfig {
}
