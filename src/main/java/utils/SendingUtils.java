/*
 * Joins building the JSON to sending it. The short overload reads the webhook URL from the plug-in
 * configuration singleton on every call, while the long one takes the URL as given. Both build the
 * body through JsonUtils and post it through WebhookSender, returning its success flag.
 */
package utils;

import Manager.PluginConfigurationManagerSingleton;

import com.atlassian.bitbucket.user.ApplicationUser;

import java.util.List;

import models.ExtendedRepository;
import models.WebhookSender;

public class SendingUtils {

    /**
     * Sends the added or removed repositories to the stored webhook URL.
     */
    public static boolean sendUpdateOnEnabledOrDisabledEvent(List<ExtendedRepository> repositories, String eventKey, String propertyName,
                                                             ApplicationUser user, boolean includeSender) {
        return sendUpdateOnEnabledOrDisabledEvent(repositories, eventKey, propertyName, user, includeSender,
                PluginConfigurationManagerSingleton.getInstance().getWebhookUrl());
    }

    public static boolean sendUpdateOnEnabledOrDisabledEvent(List<ExtendedRepository> repositories, String eventKey, String propertyName,
                                                             ApplicationUser user, boolean includeSender, String webhookUrl) {
        // The JSON, including the clone link lookups, is built before the URL is checked. A blank
        // URL still returns false without a request.
        String json = JsonUtils.getAddedOrRemovedRepositoriesToJson(propertyName, repositories, user, includeSender).toString();
        return new WebhookSender(webhookUrl).sendWebhookUpdate(json, eventKey);
    }
}
