// Stand-in for the cloud's OAuth server of the hosted login: a local https server (127.0.0.1:8443) with discovery, authorization and token endpoints.
package com.cybetra.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * OAUTH_BASE_URI of the assets points here (AppAuth only opens https). The authorization endpoint
 * issues a code for the client and redirect asked and redirects there, as the server does once the
 * user has signed in; the token endpoint exchanges that code (PKCE checked) for an access token
 * that {@link CloudStandIn} accepts. The certificate is self-signed for 127.0.0.1 and made once
 * with the JDK's keytool; {@link #start} makes this JVM's https connections trust it, as a device
 * trusts the real server's certificate.
 */
public final class OAuthStandIn {
    /** The port of OAUTH_BASE_URI. */
    public static final int PORT = 8443;

    private static final String BASE = "https://127.0.0.1:" + PORT;
    private static final char[] PASSWORD = "standin".toCharArray();
    /** Issued codes and the authorization request each answers, until exchanged. */
    private static final Map<String, Map<String, String>> codes = new ConcurrentHashMap<>();
    private static HttpsServer server;
    private static SSLSocketFactory previous;

    private OAuthStandIn() {
    }

    /** Starts serving and trusts the server's certificate; does nothing when it already serves. */
    public static synchronized void start() {
        if (server != null) {
            return;
        }
        SSLContext tls = tls();
        if (previous == null) {
            previous = HttpsURLConnection.getDefaultSSLSocketFactory();
        }
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        try {
            server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        } catch (BindException e) {
            // Another test sandbox's copy of this class already serves the port with the same certificate.
            return;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/.well-known/openid-configuration", OAuthStandIn::discovery);
        server.createContext("/authorize", OAuthStandIn::authorize);
        server.createContext("/token", OAuthStandIn::token);
        server.start();
    }

    /** Stops serving and restores the https trust of before. */
    public static synchronized void stop() {
        if (previous != null) {
            HttpsURLConnection.setDefaultSSLSocketFactory(previous);
            previous = null;
        }
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** The endpoints above; jwks_uri is required by AppAuth but never read, as no ID token is issued. */
    private static void discovery(HttpExchange exchange) throws IOException {
        CloudStandIn.reply(exchange, 200, "{\"issuer\":\"" + BASE + "\",\"authorization_endpoint\":\"" + BASE + "/authorize\","
                + "\"token_endpoint\":\"" + BASE + "/token\",\"jwks_uri\":\"" + BASE + "/jwks\","
                + "\"response_types_supported\":[\"code\"],\"subject_types_supported\":[\"public\"],"
                + "\"id_token_signing_alg_values_supported\":[\"HS256\"]}");
    }

    /** Issues a code for a code request and redirects to its redirect_uri with the caller's state. */
    private static void authorize(HttpExchange exchange) throws IOException {
        Map<String, String> request = params(exchange.getRequestURI().getRawQuery());
        String redirect = request.get("redirect_uri");
        if (!"code".equals(request.get("response_type")) || redirect == null || request.get("client_id") == null) {
            CloudStandIn.reply(exchange, 400, "{\"error\":\"invalid_request\"}");
            return;
        }
        String code = UUID.randomUUID().toString();
        // A code stays valid until it is exchanged, with no time limit, whereas OAuth 2.0 expects
        // authorization codes to expire shortly after they are issued.
        codes.put(code, request);
        String location = redirect + "?code=" + code + "&state=" + URLEncoder.encode(request.get("state"), StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Location", location);
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    /** Exchanges an issued code for the client and redirect it was issued to. */
    private static void token(HttpExchange exchange) throws IOException {
        Map<String, String> form = params(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        Map<String, String> issued = form.get("code") == null ? null : codes.remove(form.get("code"));
        boolean valid = "authorization_code".equals(form.get("grant_type")) && issued != null
                && issued.get("client_id").equals(form.get("client_id"))
                && issued.get("redirect_uri").equals(form.get("redirect_uri"))
                && issued.get("code_challenge").equals(challenge(form.get("code_verifier")));
        CloudStandIn.reply(exchange, valid ? 200 : 400, valid
                ? "{\"access_token\":" + JSONObject.quote(CloudStandIn.jwt("user", form.get("client_id")))
                        + ",\"token_type\":\"Bearer\",\"expires_in\":3600}"
                : "{\"error\":\"invalid_grant\"}");
    }

    /** The S256 challenge of a PKCE verifier. */
    private static String challenge(String verifier) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(String.valueOf(verifier).getBytes(StandardCharsets.US_ASCII));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(hash);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> params(String text) {
        Map<String, String> params = new HashMap<>();
        for (String pair : text == null ? new String[0] : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    /** Server key and client trust from one keystore, made once on this machine with keytool. */
    private static SSLContext tls() {
        try {
            Path store = Paths.get(System.getProperty("java.io.tmpdir"), "oauth-standin.p12");
            if (!Files.exists(store)) {
                Path made = Files.createTempDirectory("oauth-standin").resolve("store.p12");
                Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                        "-genkeypair", "-alias", "server", "-keyalg", "EC", "-groupname", "secp256r1",
                        "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "36500",
                        "-storetype", "PKCS12", "-keystore", made.toString(),
                        "-storepass", new String(PASSWORD), "-keypass", new String(PASSWORD))
                        .redirectErrorStream(true).start();
                String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                if (keytool.waitFor() != 0) {
                    throw new IllegalStateException("keytool failed: " + output);
                }
                Files.move(made, store, StandardCopyOption.ATOMIC_MOVE);
                Files.delete(made.getParent());
            }
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(store.toFile())) {
                keys.load(in, PASSWORD);
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, PASSWORD);
            TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagers.init(keys);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
            return tls;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (GeneralSecurityException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
