/*
 * Runs after pushes, file edits and pull request merges, and sends the webhook a refs-changed
 * notice. The notice has the acting user, the repository with its default branch, and the ref
 * changes. For a pull request merge it sends a second, fulfilled notice that carries the pull
 * request instead of the changes. The acting user comes from the authentication context at the
 * time of the hook. The webhook URL is read from the configuration singleton on each call. After
 * construction, the project-based migration runs once. Send failures and exceptions are only
 * logged.
 */
package com.lorlerix.bitbucket.plugin;

import Manager.BranchServiceManager;
import Manager.PluginConfigurationManager;
import Manager.PluginConfigurationManagerSingleton;
import Manager.ProjectServiceManager;

import com.atlassian.bitbucket.auth.AuthenticationContext;
import com.atlassian.bitbucket.hook.repository.PostRepositoryHook;
import com.atlassian.bitbucket.hook.repository.PostRepositoryHookContext;
import com.atlassian.bitbucket.hook.repository.PullRequestMergeHookRequest;
import com.atlassian.bitbucket.hook.repository.RepositoryHookRequest;
import com.atlassian.bitbucket.hook.repository.StandardRepositoryHookTrigger;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import jakarta.annotation.PostConstruct;

import javax.annotation.Nonnull;
import javax.inject.Inject;

import models.WebhookSender;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import utils.ConvertUtils;

public class PushPostRepositoryHook implements PostRepositoryHook<RepositoryHookRequest> {

    private static final Logger logger = LoggerFactory.getLogger(PushPostRepositoryHook.class);
    private static final String REPO_REFS_CHANGED = "repo:refs_changed";
    private static final String PULL_REQUEST_FULFILLED = "pullrequest:fulfilled";
    private static final String EVENT_KEY = "eventKey";
    private static final String ACTOR = "actor";
    private static final String REPOSITORY = "repository";
    private static final String CHANGES = "changes";
    private static final String PULL_REQUEST = "pullRequest";
    private static final String INSTALLATION_REPOSITORIES = "installation_repositories";
    private static final String REPOSITORIES_ADDED = "repositories_added";

    private final PluginConfigurationManager pluginConfigurationManager;
    private final AuthenticationContext authenticationContext;

    @Inject
    public PushPostRepositoryHook( AuthenticationContext authenticationContext) {
        this.authenticationContext = authenticationContext;
        pluginConfigurationManager = PluginConfigurationManagerSingleton.getInstance();
    }

    @PostConstruct
    public void updateOnEnableRepositories() {
        // Runs once per bean construction, before any hook call reaches postUpdate.
        ProjectServiceManager.migrateToProjectBasedIntegration();
    }


    /**
     * Called by Atlassian after a repository hook has completed.
     */
    @Override
    public void postUpdate(@Nonnull PostRepositoryHookContext postRepositoryHookContext,
                           @Nonnull RepositoryHookRequest repositoryHookRequest) {
        try {
            // Triggers are compared in lower case on both sides; any trigger other than the three
            // below sends nothing.
            String trigger = repositoryHookRequest.getTrigger().getId().toLowerCase();
            if (trigger.equals(StandardRepositoryHookTrigger.FILE_EDIT.getId().toLowerCase()) ||
                    trigger.equals(StandardRepositoryHookTrigger.REPO_PUSH.getId().toLowerCase()) ||
                    trigger.equals(StandardRepositoryHookTrigger.PULL_REQUEST_MERGE.getId().toLowerCase())) {
                // All three accepted triggers are reported under the same refs-changed key.
                trigger = REPO_REFS_CHANGED;
                WebhookSender webhookSender = new WebhookSender(pluginConfigurationManager.getWebhookUrl());
                boolean sendSucceeded = webhookSender.sendWebhookUpdate(buildPushPayload(repositoryHookRequest).toString(), trigger);
                // Only merge requests get the second notice; pushes and file edits stop after the
                // first.
                if (repositoryHookRequest instanceof PullRequestMergeHookRequest) {
                    trigger = PULL_REQUEST_FULFILLED;
                    // The && short-circuits: if the refs-changed notice failed, the fulfilled
                    // notice is never sent.
                    sendSucceeded = sendSucceeded && webhookSender.sendWebhookUpdate(
                            buildMergeRequestPayload(
                                    (PullRequestMergeHookRequest) repositoryHookRequest
                            ).toString(), trigger);
                }
            }

        } catch (Exception ex) {
            logger.error("Failed to send push webhook", ex);
        }
    }

    /**
     * Returns JSON attributes for repo:refs_changed (push)
     * @param repositoryHookRequest providing repository source information
     * @return JSON Object with the push event attributes
     */
     private JsonObject buildPushPayload(RepositoryHookRequest repositoryHookRequest) {
         Gson gson = new Gson();
         JsonObject result = new JsonObject();

         result.addProperty(EVENT_KEY, REPO_REFS_CHANGED);
         // The actor is the current authenticated user, not a user taken from the hook request.
         result.add(ACTOR, gson.toJsonTree(ConvertUtils.convertToActorDto(authenticationContext.getCurrentUser())));
         result.add(REPOSITORY, gson.toJsonTree(ConvertUtils.convertToRepositoryDto(
                 repositoryHookRequest.getRepository(),
                 BranchServiceManager.getDefaultBranch(repositoryHookRequest.getRepository()),
                 authenticationContext.getCurrentUser()
         )));
         // The ref changes are converted together with the repository, so each change can be tied
         // to this repository.
         result.add(CHANGES, gson.toJsonTree(ConvertUtils.convertToChangesDto(
                 repositoryHookRequest.getRefChanges(),
                 repositoryHookRequest.getRepository()
         )));

         return result;
     }

    /**
     * Returns JSON attributes for pullrequest:fulfilled (merge)
     * No "changes" in payload.
     * @param pullRequestMergeHookRequest providing repository details
     * @return JSON Object with the merge event attributes
     */
    private JsonObject buildMergeRequestPayload(PullRequestMergeHookRequest pullRequestMergeHookRequest) {
        Gson gson = new Gson();
        JsonObject result = new JsonObject();

        result.addProperty(EVENT_KEY, PULL_REQUEST_FULFILLED);
        result.add(ACTOR, gson.toJsonTree(ConvertUtils.convertToActorDto(authenticationContext.getCurrentUser())));
        result.add(REPOSITORY, gson.toJsonTree(ConvertUtils.convertToRepositoryDto(
                pullRequestMergeHookRequest.getRepository(),
                BranchServiceManager.getDefaultBranch(pullRequestMergeHookRequest.getRepository()),
                authenticationContext.getCurrentUser()
        )));
        // The pull request takes the place that the changes hold in the push payload.
        result.add(PULL_REQUEST, gson.toJsonTree(ConvertUtils.convertToPullRequestDto(
                pullRequestMergeHookRequest.getPullRequest())));

        return result;
    }

}
