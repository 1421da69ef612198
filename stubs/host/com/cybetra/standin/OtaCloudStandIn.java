// Stand-in for the device-management cloud's OTA endpoints: build info, packages and version lists that a test puts in, and the OS360 subscription lookup.
package com.cybetra.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registered on {@link CloudStandIn}'s server. A file put at a path answers GET with its body and
 * HEAD with 200; any other path under /ota/ answers 404. The OS360 lookups (classic
 * /restapi/device:serial=…/devices/os360 and Polaris /os360/warranty/…) answer from whether the
 * cloud holds a subscription record of the device; a record is always expired.
 */
public final class OtaCloudStandIn implements HttpHandler {
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private volatile boolean os360Record;

    private OtaCloudStandIn() {
    }

    /** Serves the OTA paths on the running CloudStandIn (call after CloudStandIn.start()). */
    public static OtaCloudStandIn serve() {
        OtaCloudStandIn cloud = new OtaCloudStandIn();
        CloudStandIn.serve("/ota/", cloud);
        CloudStandIn.serve("/os360/", cloud);
        CloudStandIn.serve("/restapi/device:serial=", cloud);
        return cloud;
    }

    /** Serves body at path; a path outside /ota/ (a version list) is registered for itself. */
    public void put(String path, String body) {
        if (files.put(path, body.getBytes(StandardCharsets.UTF_8)) == null && !path.startsWith("/ota/")) {
            CloudStandIn.serve(path, this);
        }
    }

    /** Whether the cloud holds an OS360 subscription record of the device (expired yesterday). */
    public void os360Record(boolean known) {
        os360Record = known;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String expired = LocalDate.now().minusDays(1).toString();
        byte[] body;
        if (path.startsWith("/restapi/device:serial=")) {
            body = bytes(os360Record ? "{\"success\":true,\"os360Warranty\":{\"os360Status\":\"EXPIRED\",\"warrantyEndDate\":\""
                    + expired + "\"}}" : "{\"success\":false,\"message\":\"No OS360 record\"}");
        } else if (path.startsWith("/os360/warranty/")) {
            body = bytes(os360Record ? "{\"result\":{\"warranty\":{\"warrantyEndDate\":\"" + expired + "\"}}}" : "{\"result\":{}}");
        } else {
            body = files.get(path);
        }
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(body == null ? 404 : 200, head || body == null ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (!head && body != null) {
                out.write(body);
            }
        }
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
