/*
 * Serves a commit page and a JSON endpoint that store and fetch an HTML build summary for one
 * commit, and only for authenticated users. Both handlers find the commit from the request path
 * and answer 404 for an unknown commit before doing anything else. The storage key is the commit
 * id followed by the commit type taken from the same path. GET, the store branch of POST and the
 * fetch branch of POST must therefore build that key the same way to see the same record.
 * Unauthenticated calls get a bare 401 with no body.
 */
package com.lorlerix.bitbucket.plugin;

import Manager.CommitServiceManager;
import Manager.RepositoryServiceManager;

import activeObject.CommitSummaryBuild;
import activeObject.CommitSummaryService;

import com.atlassian.bitbucket.auth.AuthenticationContext;
import com.atlassian.bitbucket.commit.Commit;
import com.atlassian.soy.renderer.SoyTemplateRenderer;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

import utils.StringUtils;

public class CommitServlet extends AbstractServlet {
    /**
     * JSON body field that carries the summary HTML to store; the fetch reply uses the same field
     * name.
     */
    public static final String SUMMARY = "summary";
    /**
     * JSON body field that names an operation; it is read only when the body has no summary field.
     */
    public static final String REQUEST_TYPE = "requestType";
    private final CommitSummaryService commitSummaryService;
    private final AuthenticationContext authenticationContext;

    @Inject
    public CommitServlet(SoyTemplateRenderer soyTemplateRenderer, CommitSummaryService commitSummaryService, AuthenticationContext authenticationContext) {
        super(soyTemplateRenderer);
        this.commitSummaryService = commitSummaryService;
        this.authenticationContext = authenticationContext;
    }


    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        if (authenticationContext.isAuthenticated()) {
            Commit commit = CommitServiceManager.getCommitFromPath(request.getPathInfo());
            if (commit == null) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            // The commit type is appended to the commit id to form the lookup key, so the id alone
            // never finds a record.
            String commitType = CommitServiceManager.getCommitTypeFromPath(request.getPathInfo(), commit.getId());

            CommitSummaryBuild commitSummaryBuild = commitSummaryService.findByRepoCommit(commit.getId() + commitType);
            String summaryHtml = "";
            // A missing record and a blank stored summary both render as an empty string, so the
            // template always gets a non-null value.
            if (commitSummaryBuild != null && StringUtils.isNotBlank(commitSummaryBuild.getSummaryHtml())) {
                summaryHtml = commitSummaryBuild.getSummaryHtml();
            }

            Map<String, Object> map = new HashMap<>();
            map.put("repository", RepositoryServiceManager.getRepoFromPath(request.getPathInfo()));
            map.put("summaryHtml", summaryHtml);
            render(response, "plugin.lorlerix.commit", map);
        } else {
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        }
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (authenticationContext.isAuthenticated()) {
            String summaryHtml = null;
            Commit commit = CommitServiceManager.getCommitFromPath(request.getPathInfo());
            if (commit == null) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            // Joins all body lines with the platform line separator before parsing. A body that is
            // not a JSON object makes the JSONObject constructor throw, and that exception escapes
            // this method.
            String requestBody = request.getReader().lines().collect(Collectors.joining(System.lineSeparator()));
            JSONObject jsonBody = new JSONObject(requestBody);

            // If the body has both fields, the summary wins and the request is treated as a store.
            if (jsonBody.has(SUMMARY)) {
                summaryHtml = jsonBody.getString(SUMMARY);

                String commitType = CommitServiceManager.getCommitTypeFromPath(request.getPathInfo(), commit.getId());
                // Stores the summary under the same id-plus-type key that doGet and the fetch
                // branch read.
                commitSummaryService.add(commit.getId() + commitType, summaryHtml);
                response.setStatus(HttpServletResponse.SC_OK);
            } else if (jsonBody.has(REQUEST_TYPE)) {
                String requestType = jsonBody.getString(REQUEST_TYPE);
                if ("getBuildStatusSummary".equals(requestType)) {
                    JsonObject responseJsonBody = new JsonObject();

                    String commitType = CommitServiceManager.getCommitTypeFromPath(request.getPathInfo(), commit.getId());
                    CommitSummaryBuild commitSummaryBuild = commitSummaryService.findByRepoCommit(commit.getId() + commitType);
                    // The reply is an empty JSON object when there is no record or the stored
                    // summary is blank. Callers must test whether the field is present.
                    if (commitSummaryBuild != null && StringUtils.isNotBlank(commitSummaryBuild.getSummaryHtml())) {
                        responseJsonBody.addProperty(SUMMARY, commitSummaryBuild.getSummaryHtml());
                    }

                    response.setStatus(HttpServletResponse.SC_OK);
                    response.setContentType("application/json");
                    response.setCharacterEncoding("UTF-8");
                    response.getWriter().write(responseJsonBody.toString());
                    response.getWriter().flush();
                    response.getWriter().close();
                } else {
                    // An unknown request type gets 400 with no body, just like a body with neither
                    // field.
                    response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                }
            } else {
                response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            }
        } else {
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        }
    }
}
