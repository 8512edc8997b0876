/*
 * Each test class creates one fixture and closes it at the end. The constructor starts the
 * receiver first so its port is known, builds the host from the seed file, writes the early
 * settings, installs the plug-in and only then writes webhookUrl. Tests take received webhooks one
 * at a time, in arrival order, through webhook. They set answer to choose the status the receiver
 * returns.
 */
package com.lorlerix.bitbucket.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import host.BitbucketHost;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The stand-in host with the plug-in loaded, a webhook receiver of the test's own on localhost
 * (its URL put into the plug-in settings, as an activation would), and HTTP calls as a host user.
 */
class HostFixture {
    static final String PLUGIN_KEY = "com.lorlerix.bitbucket.server.lorlerix-integration";
    /**
     * This is the module key of the push hook, which tests switch on and off per repository.
     */
    static final String HOOK_KEY = PLUGIN_KEY + ":lorlerix-push-hook";

    final BitbucketHost host;
    final PluginSettings settings;
    final HttpServer receiver;
    /**
     * Each entry is {X-Event-Key header, body}. The server's thread adds entries, and the test
     * thread reads them.
     */
    final BlockingQueue<String[]> webhooks = new LinkedBlockingQueue<>();
    /**
     * This is volatile because the receiver's thread reads it while a test may change it.
     */
    volatile int answer = 200;
    private final HttpClient http = HttpClient.newHttpClient();

    /** Settings given as name, value pairs are put in before the plug-in starts. */
    HostFixture(String... settingsBeforeStart) throws Exception {
        // Port 0 lets the system choose a free port, which webhookUrl then reads back.
        receiver = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        receiver.createContext("/", exchange -> {
            webhooks.add(new String[]{exchange.getRequestHeaders().getFirst("X-Event-Key"),
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)});
            // A length of -1 sends the status with no response body.
            exchange.sendResponseHeaders(answer, -1);
            exchange.close();
        });
        receiver.start();
        host = new BitbucketHost(0, BitbucketHost.class.getResourceAsStream("/host-seed.txt"));
        settings = host.getPluginSettings().createSettingsForKey(PLUGIN_KEY);
        // Arguments are read in name, value pairs, so ("allRepositories", "true") stores one
        // setting. An odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < settingsBeforeStart.length; i += 2) {
            settings.put(settingsBeforeStart[i], settingsBeforeStart[i + 1]);
        }
        host.installPlugin();
        // This is written after installPlugin, so during start-up the plug-in sees only the
        // settings given above.
        settings.put("webhookUrl", webhookUrl());
    }

    String webhookUrl() {
        return "http://localhost:" + receiver.getAddress().getPort() + "/webhook";
    }

    /** The next webhook received, which must carry the event key. */
    JsonObject webhook(String eventKey) {
        // poll does not wait. A webhook that is not yet queued fails the assertion rather than
        // being awaited.
        String[] received = webhooks.poll();
        assertNotNull(received, "no webhook " + eventKey);
        assertEquals(eventKey, received[0]);
        return JsonParser.parseString(received[1]).getAsJsonObject();
    }

    HttpResponse<String> get(String path, String user) throws Exception {
        return send(request(path, user).GET(), null);
    }

    /** Posts a form of name, value pairs. */
    HttpResponse<String> post(String path, String user, String... form) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < form.length; i += 2) {
            // Pairs are form-encoded and joined with "&". For example, ("repositories", "true",
            // "a", "b c") gives "repositories=true&a=b+c".
            body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(form[i], StandardCharsets.UTF_8))
                    .append('=').append(URLEncoder.encode(form[i + 1], StandardCharsets.UTF_8));
        }
        return send(request(path, user).header("Content-Type", "application/x-www-form-urlencoded"), body.toString());
    }

    HttpResponse<String> postJson(String path, String user, String json) throws Exception {
        return send(request(path, user).header("Content-Type", "application/json"), json);
    }

    private HttpRequest.Builder request(String path, String user) {
        // Paths are relative to the plug-in's servlet root. For example, "/project/KEEP" becomes
        // base URL + "/plugins/servlet/lorlerix/project/KEEP".
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(host.getBaseUrl() + "/plugins/servlet/lorlerix" + path));
        if (user != null) {
            // Basic authentication with the fixed password "any". "alice" is sent as the Base64
            // text of "alice:any". A null user sends no header.
            builder.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":any").getBytes(StandardCharsets.UTF_8)));
        }
        return builder;
    }

    private HttpResponse<String> send(HttpRequest.Builder builder, String body) throws Exception {
        // A null body keeps the method the caller set, as GET does. Any body turns the request
        // into a POST.
        if (body != null) {
            builder.POST(HttpRequest.BodyPublishers.ofString(body));
        }
        return http.send(builder.build(), HttpResponse.BodyHandlers.ofString());
    }

    void close() throws Exception {
        host.stop();
        receiver.stop(0);
    }
}
