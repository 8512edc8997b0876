/*
 * Stores per-commit HTML summaries through Active Objects. add looks the commit up via
 * findByRepoCommit and either creates a row or overwrites the summary of the first match, so
 * repeated adds for one commit keep updating that one row.
 */
package activeObject;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import javax.inject.Inject;
import javax.inject.Named;

import net.java.ao.Query;

@Named
public class CommitSummaryServiceImpl implements CommitSummaryService {

    @ComponentImport
    private final ActiveObjects activeObjects;

    @Inject
    public CommitSummaryServiceImpl(ActiveObjects activeObjects) {
        // Fails at construction, not at the first query, when no ActiveObjects is injected.
        if (activeObjects == null) {
            throw new NullPointerException();
        }
        this.activeObjects = activeObjects;
    }

    @Override
    public CommitSummaryBuild add(String commit, String summaryHtml) {
        CommitSummaryBuild result;
        // Commit is the lookup key, so an existing row keeps its commit and only its summary is
        // replaced.
        CommitSummaryBuild foundSummary = findByRepoCommit(commit);
        if (foundSummary == null) {
            result = activeObjects.create(CommitSummaryBuild.class);
            result.setCommit(commit);
            result.setSummaryHtml(summaryHtml);
            result.save();
        } else {
            result = foundSummary;
            result.setSummaryHtml(summaryHtml);
            result.save();
        }
        return result;
    }

    @Override
    public CommitSummaryBuild findByRepoCommit(String commit) {
        CommitSummaryBuild result = null;
        CommitSummaryBuild[] commitSummaryBuilds;
        try {
            // LIKE treats the commit as a pattern, so % or _ inside it act as wildcards; if the
            // fallback query also throws, that exception propagates to the caller.
            commitSummaryBuilds = activeObjects.find(CommitSummaryBuild.class, Query.select().where("COMMIT LIKE ?", commit));
        } catch (Exception e) {
            // retry with the column converted to text
            commitSummaryBuilds = activeObjects.find(CommitSummaryBuild.class, Query.select().where("to_char(COMMIT) LIKE ?", commit));
        }
        // With several matches only the first is returned; no match gives null.
        if (commitSummaryBuilds != null && commitSummaryBuilds.length > 0) {
            result = commitSummaryBuilds[0];
        }
        return result;
    }
}
