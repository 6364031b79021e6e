/*
 * A stand-in for a Keycloak server, not Keycloak itself: JDK only, on 127.0.0.1. It keeps one RSA
 * key pair per realm, made on first use, serves each realm's JWK set and signs RS256 access tokens
 * from what it is given. Run: java stubs/keycloak/KeycloakStandIn.java [port] (default 8180).
 */
package keycloak;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class KeycloakStandIn {
    private static final String REALM_PATH = "/auth/realms/";
    private final Map<String, KeyPair> keys = new ConcurrentHashMap<>();
    private final HttpServer server;

    public KeycloakStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(REALM_PATH, this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        KeycloakStandIn standIn = new KeycloakStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8180);
        System.out.println("Keycloak stand-in at " + standIn.baseUrl());
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/auth";
    }

    public void stop() {
        server.stop(0);
    }

    /** Signs the given claims JSON as an RS256 JWT with the realm's key (kid: the realm). */
    public String sign(String realm, String claimsJson) throws GeneralSecurityException {
        String content = base64Url(("{\"alg\":\"RS256\",\"typ\":\"JWT\",\"kid\":\"" + realm + "\"}").getBytes(UTF_8))
                + "." + base64Url(claimsJson.getBytes(UTF_8));
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(key(realm).getPrivate());
        signature.update(content.getBytes(UTF_8));
        return content + "." + base64Url(signature.sign());
    }

    /**
     * Any realm name gets a new RSA key pair on first use, so certs and signing work for realms
     * nobody set up, whereas Keycloak answers an unknown realm with 404.
     */
    private KeyPair key(String realm) throws GeneralSecurityException {
        KeyPair pair = keys.get(realm);
        if (pair == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            keys.putIfAbsent(realm, generator.generateKeyPair());
            pair = keys.get(realm);
        }
        return pair;
    }

    private void handle(HttpExchange exchange) throws IOException {
        // {realm}/protocol/openid-connect/{certs|token}
        String[] path = exchange.getRequestURI().getPath().substring(REALM_PATH.length()).split("/");
        String method = exchange.getRequestMethod();
        int status = 200;
        String body;
        try {
            // Only the segment count and the last segment are checked, so the two middle segments
            // may be anything, unlike Keycloak's fixed protocol/openid-connect paths.
            if (path.length == 4 && path[3].equals("certs") && method.equals("GET")) {
                RSAPublicKey publicKey = (RSAPublicKey) key(path[0]).getPublic();
                body = "{\"keys\":[{\"kid\":\"" + path[0] + "\",\"kty\":\"RSA\",\"alg\":\"RS256\",\"use\":\"sig\",\"n\":\""
                        + unsigned(publicKey.getModulus()) + "\",\"e\":\"" + unsigned(publicKey.getPublicExponent()) + "\"}]}";
            } else if (path.length == 4 && path[3].equals("token") && method.equals("POST")) {
                // No grant type, client secret or password is checked: username, client_id,
                // audience and comma-separated roles go from the form straight into the claims,
                // whereas Keycloak authenticates the caller and takes roles from its own realm
                // data.
                Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), UTF_8));
                long now = System.currentTimeMillis() / 1000;
                String roles = form.getOrDefault("roles", "").isEmpty() ? "" : "\"" + form.get("roles").replace(",", "\",\"") + "\"";
                String claims = "{\"sub\":\"" + form.get("username") + "\",\"azp\":\"" + form.get("client_id")
                        + "\",\"aud\":\"" + form.get("audience") + "\",\"scope\":\"" + form.getOrDefault("scope", "")
                        + "\",\"realm_access\":{\"roles\":[" + roles + "]},\"iat\":" + now + ",\"exp\":" + (now + 300)
                        + ",\"iss\":\"" + baseUrl() + "/realms/" + path[0] + "\"}";
                body = "{\"access_token\":\"" + sign(path[0], claims) + "\",\"token_type\":\"Bearer\",\"expires_in\":300}";
            } else {
                status = 404;
                body = "{\"error\":\"not_found\"}";
            }
        } catch (GeneralSecurityException exception) {
            status = 500;
            body = "{\"error\":\"" + exception.getMessage() + "\"}";
        }
        byte[] bytes = body.getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static Map<String, String> form(String body) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, equals), UTF_8), URLDecoder.decode(pair.substring(equals + 1), UTF_8));
            }
        }
        return fields;
    }

    private static String unsigned(BigInteger value) {
        byte[] bytes = value.toByteArray();
        int start = bytes.length > 1 && bytes[0] == 0 ? 1 : 0;
        return base64Url(Arrays.copyOfRange(bytes, start, bytes.length));
    }

    private static String base64Url(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
