package com.lorlerix.bitbucket.plugin;

import Manager.PluginConfigurationManager;
import Manager.PluginConfigurationManagerSingleton;

import com.atlassian.bitbucket.event.pull.PullRequestEvent;
import com.atlassian.bitbucket.pull.PullRequestAction;
import com.atlassian.event.api.EventListener;

import java.util.ArrayList;
import java.util.List;

import models.WebhookSender;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PullRequestListener {
    private static final Logger logger = LoggerFactory.getLogger(PullRequestListener.class);
    private static final String EVENT_KEY = "eventKey";
    private static final String PULL_REQUEST = "pullRequest";
    private static final String ACTOR = "actor";
    private static final String REPOSITORY = "repository";

    private final PluginConfigurationManager pluginConfigurationManager;
    private WebhookSender webhookSender;
    private List<String> events;

    public PullRequestListener() {
        pluginConfigurationManager = PluginConfigurationManagerSingleton.getInstance();
        webhookSender = new WebhookSender(pluginConfigurationManager.getWebhookUrl());
        events = new ArrayList<>();
    }

    @EventListener
    public void pullRequestOpened(PullRequestEvent prEvent) {
        try {
            String prAction = PullRequestAction.fromId(prEvent.getAction().getId()).toString();
            if (!prAction.equals("MERGED") && !prAction.startsWith("COMMENTED")) {
            }
        } catch (Exception ex) {
            logger.error("Failed to send pull request webhook", ex);
        }
    }

}
