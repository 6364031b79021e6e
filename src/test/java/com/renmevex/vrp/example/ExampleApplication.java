/*
 * Spring Boot web service that the tests run the OIDC library against: one endpoint reports the
 * caller, one needs the admin authority, and the rest answer on open paths.
 */
package com.renmevex.vrp.example;

import com.renmevex.vrp.oidc.auth.vo.KeycloakAcadiaUser;

import java.util.Map;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Example host service: the library comes in through its spring.factories, not a scan.
 */
@SpringBootApplication
@RestController
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @GetMapping("/api/me")
    public Map<String, Object> me(@AuthenticationPrincipal KeycloakAcadiaUser user) {
        // Authorities become a set of names, so a token with realm role user gives ["user"], as
        // the tests expect.
        return Map.of("keycloakId", user.getKeycloakId(),
                "authorities", AuthorityUtils.authorityListToSet(user.getAuthorities()));
    }

    @GetMapping("/api/admin")
    @PreAuthorize("hasAuthority('admin')")
    public String admin() {
        return "admin";
    }

    /**
     * No method is named, so every HTTP method matches here and which methods get through without
     * a token is left to the security rules; the tests expect POST /api/catalog/x to get 401.
     */
    @RequestMapping({"/api/open/**", "/api/catalog/**", "/api/signup/**"})
    public String open() {
        return "open";
    }
}
