/*
 * Runs the JDK HttpServer on a free port as a receiver that records each request's X-Event-Key,
 * Content-Type and body and answers with the status in answer. sendWebhookUpdate must report true
 * only for a 2xx answer: 204 gives true, while 500, a stopped receiver and a blank URL give false.
 */
package models;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class WebhookSenderTest {

    @Test
    void postsJsonWithEventKeyAndTellsSuccessOnlyFor2xx() throws Exception {
        List<String> received = new ArrayList<>();
        // A one-element array, so the handler lambda, which may only capture effectively final
        // locals, sees the status changed later.
        int[] answer = {204};
        HttpServer receiver = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        receiver.createContext("/", exchange -> {
            received.add(exchange.getRequestHeaders().getFirst("X-Event-Key") + " " + exchange.getRequestHeaders().getFirst("Content-Type")
                    + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(answer[0], -1);
            exchange.close();
        });
        receiver.start();
        String url = "http://localhost:" + receiver.getAddress().getPort() + "/hook";
        try {
            assertTrue(new WebhookSender(url).sendWebhookUpdate("{\"a\":1}", "repo:refs_changed"));
            assertEquals(List.of("repo:refs_changed application/json {\"a\":1}"), received);
            answer[0] = 500;
            assertFalse(new WebhookSender(url).sendWebhookUpdate("{}", "pullrequest:opened"));
        } finally {
            receiver.stop(0);
        }
        // After stop(0) nothing listens on the port, so the send cannot connect and must return
        // false rather than throw.
        assertFalse(new WebhookSender(url).sendWebhookUpdate("{}", "pullrequest:opened"));
        assertFalse(new WebhookSender(" ").sendWebhookUpdate("{}", "pullrequest:opened"));
    }
}
