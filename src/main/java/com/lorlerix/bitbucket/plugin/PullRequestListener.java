/*
 * Turns Bitbucket pull request events into JSON webhook notices that carry an event key, the
 * acting user, the target repository with its default branch, and the pull request. Merged actions
 * and any action starting with COMMENTED are not sent from here. Each event builds its own sender
 * from the webhook URL stored at that moment, and any exception is logged rather than passed back
 * to the event system.
 */
package com.lorlerix.bitbucket.plugin;

import Manager.BranchServiceManager;
import Manager.PluginConfigurationManager;
import Manager.PluginConfigurationManagerSingleton;

import com.atlassian.bitbucket.event.pull.PullRequestEvent;
import com.atlassian.bitbucket.pull.PullRequestAction;
import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.event.api.EventListener;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import models.WebhookSender;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import utils.ConvertUtils;

public class PullRequestListener {
    private static final Logger logger = LoggerFactory.getLogger(PullRequestListener.class);
    private static final String EVENT_KEY = "eventKey";
    private static final String PULL_REQUEST = "pullRequest";
    private static final String ACTOR = "actor";
    private static final String REPOSITORY = "repository";

    private final PluginConfigurationManager pluginConfigurationManager;
    private List<String> events;

    public PullRequestListener() {
        pluginConfigurationManager = PluginConfigurationManagerSingleton.getInstance();
        events = new ArrayList<>();
    }

    @EventListener
    public void onPullRequestEvent(PullRequestEvent prEvent) {
        try {
            // The action's enum name drives the event key; for example OPENED gives
            // "pullrequest:opened".
            String prAction = PullRequestAction.fromId(prEvent.getAction().getId()).toString();
            // Merges are left out here; the push hook sends pullrequest:fulfilled when a pull
            // request merge runs.
            if (!prAction.equals("MERGED") && !prAction.startsWith("COMMENTED")) {
                String eventKey = "pullrequest:" + prAction.toLowerCase();
                // The repository reported is the target side of the pull request, not its source.
                Repository repository = prEvent.getPullRequest().getToRef().getRepository();
                Gson gson = new Gson();
                JsonObject payload = new JsonObject();
                payload.addProperty(EVENT_KEY, eventKey);
                // The actor is the user on the event, which is also passed when the repository is
                // converted.
                payload.add(ACTOR, gson.toJsonTree(ConvertUtils.convertToActorDto(prEvent.getUser())));
                payload.add(REPOSITORY, gson.toJsonTree(ConvertUtils.convertToRepositoryDto(
                        repository, BranchServiceManager.getDefaultBranch(repository), prEvent.getUser())));
                payload.add(PULL_REQUEST, gson.toJsonTree(ConvertUtils.convertToPullRequestDto(prEvent.getPullRequest())));
                // the webhook URL is the one stored now: the activation may come after the listener is made
                new WebhookSender(pluginConfigurationManager.getWebhookUrl()).sendWebhookUpdate(payload.toString(), eventKey);
            }
        } catch (Exception ex) {
            logger.error("Failed to send pull request webhook", ex);
        }
    }

}
