/*
 * Transactional contract for saving and finding HTML summaries keyed by commit string.
 */
package activeObject;

import com.atlassian.activeobjects.tx.Transactional;

@Transactional
public interface CommitSummaryService {
    CommitSummaryBuild add(String commit, String summaryHtmlBuild);

    CommitSummaryBuild findByRepoCommit(String commit);
}
