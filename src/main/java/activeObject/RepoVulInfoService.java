/*
 * Transactional contract for a repository's stored findings: upsert from a
 * RepoVulnerabilityObject, lookups by repository name with id or CVE, a severity-ordered listing,
 * and deletion of one finding or all of a repository's findings.
 */
package activeObject;

import com.atlassian.activeobjects.tx.Transactional;

import java.util.List;

import models.RepoVulnerabilityObject;

@Transactional
public interface RepoVulInfoService {

    RepoVulInfo add(RepoVulnerabilityObject repoVulnerabilityObject);

    RepoVulInfo[] findByRepoName(String fullRepoName);

    RepoVulInfo findByRepoNameAndId(String fullRepoName, Integer id);

    List<RepoVulInfo> findByRepoNameAndOrderedBySeverity(String fullRepoName);

    RepoVulInfo findByRepoNameAndCve(String fullRepoName, String cve);

    void deleteIssues(String fullRepoName);

    RepoVulInfo deleteIssue(Integer id);
}
