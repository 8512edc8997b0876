/*
 * Builds the POST for one event and reports success as a boolean, never throwing. A blank URL, a
 * refused answer and a failed connection each log an error and return false.
 */
package models;

import httpUtils.HttpClient;
import httpUtils.HttpResponse;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import utils.StringUtils;

/**
 * Posts an event's JSON to the webhook URL with the event key in the X-Event-Key header.
 */
public class WebhookSender {

    private static final Logger logger = LoggerFactory.getLogger(WebhookSender.class);

    private final String webhookUrl;

    public WebhookSender(String webhookUrl) {
        this.webhookUrl = webhookUrl;
    }

    /**
     * Returns true only when the webhook URL answered with a 2xx code.
     */
    public boolean sendWebhookUpdate(String json, String eventKey) {
        if (StringUtils.isBlank(webhookUrl)) {
            logger.error("No webhook URL to send " + eventKey + " to.");
            return false;
        }
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("X-Event-Key", eventKey);
        try {
            // The -1 timeouts mean no connect or read limit, so a receiver that never answers
            // blocks the calling thread. Redirects are not followed, so a 3xx answer counts as
            // refused.
            HttpResponse response = new HttpClient().sendPostRequest(webhookUrl, headers, -1, -1, false, json);
            // The code arrives as text, so "204" passes this prefix check and "302" does not.
            if (response.getResponseCode().startsWith("2")) {
                return true;
            }
            logger.error("Webhook " + eventKey + " was refused. URL: " + webhookUrl + ", responseCode: " + response.getResponseCode());
        } catch (Exception ex) {
            logger.error("Failed to send webhook " + eventKey + ". URL: " + webhookUrl, ex);
        }
        return false;
    }
}
