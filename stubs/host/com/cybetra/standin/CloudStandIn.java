// Stand-in for the device-management cloud's sign-in service: a local HTTP server (127.0.0.1:8089) that issues and verifies tokens; the other cloud stand-ins register on it with serve.
package com.cybetra.standin;

import android.content.Context;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The URL keys of assets/sdk.properties point here. A token is a JWT (header.payload.signature,
 * base64url) signed by {@link #jwt}; the server accepts one whose signature is its own and whose
 * "sub" (user id) and "iss" (org id) match the request, and answers 401 otherwise. It issues such
 * tokens (user "api") for the org that a token request names.
 */
public final class CloudStandIn {
    /** The port every URL in sdk.properties names. */
    public static final int PORT = 8089;

    private static final Pattern VERIFY = Pattern.compile("/restapi/user:id=([^/]*)/org:id=([^/]*)/token/verify");
    private static final Pattern TOKEN = Pattern.compile("/restapi/org:id=([^/]*)/(oauth/)?token");
    private static final Pattern POLARIS_TOKEN = Pattern.compile("/auth/([^/]*)/token");
    private static final byte[] SECRET = "cloud-stand-in".getBytes(StandardCharsets.UTF_8);
    private static HttpServer server;

    private CloudStandIn() {
    }

    /** Starts serving on 127.0.0.1:8089; does nothing when it already serves. */
    public static synchronized void start() {
        if (server != null) {
            return;
        }
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        } catch (BindException e) {
            // Another test sandbox's copy of this class already serves the port with the same answers.
            return;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/", CloudStandIn::handle);
        server.start();
    }

    /**
     * Serves path (and below) with handler, beside the token verification; the other cloud calls'
     * stand-ins register here. Call it after start().
     */
    public static synchronized void serve(String path, HttpHandler handler) {
        if (server != null) {
            server.createContext(path, handler);
        }
    }

    /** Stops serving. */
    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** A token for the user and org that this server accepts. */
    public static String jwt(String userId, String orgId) {
        String body = encode("{\"alg\":\"HS256\",\"typ\":\"JWT\"}") + "."
                + encode("{\"sub\":" + JSONObject.quote(userId) + ",\"iss\":" + JSONObject.quote(orgId) + "}");
        return body + "." + sign(body);
    }

    /**
     * Gives the app the asset elo_jwt.prop (key "jwt") holding the token, as a build would bundle
     * it: an asset pack added to the context's AssetManager, which the app's activities share.
     */
    public static void bundleJwt(Context context, String jwt) {
        try {
            File pack = File.createTempFile("elo_jwt", ".zip");
            pack.deleteOnExit();
            try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(pack))) {
                zip.putNextEntry(new ZipEntry("assets/elo_jwt.prop"));
                zip.write(("jwt=" + jwt + "\n").getBytes(StandardCharsets.UTF_8));
            }
            context.getAssets().addAssetPath(pack.getPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Matcher verify = VERIFY.matcher(path);
        Matcher tokenRequest = TOKEN.matcher(path);
        Matcher polarisToken = POLARIS_TOKEN.matcher(path);
        if (verify.matches()) {
            // Classic verification: the token travels in the "authpayload" header.
            String token = exchange.getRequestHeaders().getFirst("authpayload");
            JSONObject claims = claims(token);
            boolean valid = claims != null && verify.group(1).equals(claims.optString("sub"))
                    && verify.group(2).equals(claims.optString("iss"));
            reply(exchange, valid ? 200 : 401, valid
                    ? "{\"success\":true,\"data\":{\"authPayload\":" + JSONObject.quote(token) + "}}"
                    : "{\"success\":false}");
        } else if (path.equals("/auth/token/verify")) {
            // Polaris verification: the token travels as a bearer token.
            String bearer = exchange.getRequestHeaders().getFirst("Authorization");
            boolean valid = bearer != null && bearer.startsWith("Bearer ") && claims(bearer.substring(7)) != null;
            reply(exchange, valid ? 200 : 401, "{\"success\":" + valid + "}");
        } else if (tokenRequest.matches()) {
            // Classic token of the org in the path for a password (API token) or a client secret
            // (OAuth token); a blank one is refused in the body.
            String secret = body(exchange).optString(tokenRequest.group(2) == null ? "password" : "clientSecret");
            // Any non-blank password or client secret earns a token for the org in the path,
            // because nothing checks it against that org; a real sign-in service refuses wrong
            // credentials.
            reply(exchange, 200, secret.isEmpty() ? "{\"success\":false}"
                    : "{\"success\":true,\"data\":{\"authPayload\":" + JSONObject.quote(jwt("api", tokenRequest.group(1))) + "}}");
        } else if (polarisToken.matches()) {
            // Polaris OAuth token of the org in the path for a client secret.
            boolean valid = !body(exchange).optString("clientsecret").isEmpty();
            reply(exchange, valid ? 200 : 401, valid
                    ? "{\"result\":{\"access_token\":" + JSONObject.quote(jwt("api", polarisToken.group(1))) + "}}"
                    : "{\"success\":false}");
        } else {
            reply(exchange, 404, "{\"success\":false}");
        }
    }

    /** The JSON body of a request; empty when it is none. */
    private static JSONObject body(HttpExchange exchange) throws IOException {
        try {
            return new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /** The payload of a token signed here, or null for anything else. */
    private static JSONObject claims(String token) {
        String[] parts = token == null ? new String[0] : token.split("\\.");
        if (parts.length != 3 || !sign(parts[0] + "." + parts[1]).equals(parts[2])) {
            return null;
        }
        try {
            return new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        }
    }

    /** Answers with a JSON body; OAuthStandIn answers through it too. */
    static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String encode(String text) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String sign(String body) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(SECRET, "HmacSHA256"));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(body.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
