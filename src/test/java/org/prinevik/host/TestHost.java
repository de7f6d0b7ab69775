/*
 * Starts one host server per JVM the first time a test needs it, on a port the operating system
 * picks, and stops it from a shutdown hook when the JVM exits. send() builds a java.net.http
 * request against that server, and basic() makes the Authorization header value.
 */
package org.prinevik.host;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * The host stand-in, started once per JVM on a free port, for tests that call it over HTTP.
 */
public final class TestHost {
    /**
     * Set once under the lock in host() and never reset.
     */
    private static HostServer host;
    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    private TestHost() {
    }

    public static synchronized HostServer host() {
        if (host == null) {
            try {
                // Port 0 asks for any free port; getPort then reports the one actually bound.
                host = HostServer.start(0);
            } catch (Exception e) {
                throw new IllegalStateException("host did not start", e);
            }
            // The hook is added only after the first successful start, so it is registered once.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                try {
                    host.stop();
                } catch (Exception e) {
                    // JVM is ending
                }
            }));
        }
        return host;
    }

    public static String baseUrl() {
        // Each call goes through host(), so the first request in a run starts the server.
        return "http://localhost:" + host().getPort();
    }

    /**
     * Sends method to baseUrl() + path with an optional body and header name/value pairs.
     */
    public static HttpResponse<String> send(String method, String path, String body, String... headers) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(baseUrl() + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        // Headers are read as name/value pairs; an odd name at the end without a value is skipped.
        for (int i = 0; i + 1 < headers.length; i += 2) {
            request.header(headers[i], headers[i + 1]);
        }
        return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** The value of an HTTP Basic Authorization header. */
    public static String basic(String username, String password) {
        // Encodes "username:password" in Base64, e.g. basic("admin", "admin") gives "Basic
        // YWRtaW46YWRtaW4=".
        return "Basic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
    }
}
