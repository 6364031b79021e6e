package com.renmevex.vrp.oidc.auth.config;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.springframework.security.oauth2.common.OAuth2AccessToken;
import org.springframework.security.oauth2.provider.authentication.BearerTokenExtractor;
import org.springframework.web.util.WebUtils;

/**
 * Reads the token as {@link BearerTokenExtractor} does (the Authorization: Bearer header, then the
 * access_token parameter) and, where neither carries one, from the access_token cookie.
 */
public class CookieBearerTokenExtractor extends BearerTokenExtractor {

    /**
     * The Authorization header and the access_token parameter take precedence. The cookie is read
     * only when neither carries a token, so a cookie never overrides an explicit header.
     */
    @Override
    protected String extractToken(HttpServletRequest request) {
        String token = super.extractToken(request);
        if (token == null) {
            Cookie cookie = WebUtils.getCookie(request, OAuth2AccessToken.ACCESS_TOKEN);
            token = cookie == null ? null : cookie.getValue();
        }
        return token;
    }
}
