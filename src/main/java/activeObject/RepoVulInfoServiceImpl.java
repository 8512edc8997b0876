/*
 * Persists repository findings through Active Objects and reads them back grouped by severity.
 * Every query by name filters on FULL_REPO_NAME, so callers must pass the name exactly as add
 * stored it. add relies on findByRepoNameAndCve to choose between insert and update, and the
 * ordered listing relies on findByRepoName, parsing each stored severity string back into a
 * SeverityType to pick its bucket. deleteIssues removes all of one repository's findings, while
 * deleteIssue works on the primary key alone.
 */
package activeObject;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;

import models.RepoVulnerabilityObject;
import models.SeverityType;

import net.java.ao.Query;

@Named
public class RepoVulInfoServiceImpl implements RepoVulInfoService {

    @ComponentImport
    private final ActiveObjects activeObjects;

    @Inject
    public RepoVulInfoServiceImpl(ActiveObjects activeObjects) {
        // Fails at wiring time when no ActiveObjects is injected.
        if (activeObjects == null) {
            throw new NullPointerException();
        }
        this.activeObjects = activeObjects;
    }

    /**
     * Upsert keyed on repository name and CVE. An existing row has its vulnerability HTML and its
     * severity replaced.
     */
    @Override
    public RepoVulInfo add(RepoVulnerabilityObject repoVulnerabilityObject) {
        RepoVulInfo result;
        RepoVulInfo foundRepoVulInfo = findByRepoNameAndCve(repoVulnerabilityObject.getFullRepoName(), repoVulnerabilityObject.getCve());
        if (foundRepoVulInfo == null) {
            result = activeObjects.create(RepoVulInfo.class);
            result.setFullRepoName(repoVulnerabilityObject.getFullRepoName());
            result.setVulnerability(repoVulnerabilityObject.getHtmlVulnerability());
            result.setCve(repoVulnerabilityObject.getCve());
            // The ordered listing later parses this text with SeverityType.valueOf, so the stored
            // string must be a constant name; a null severity throws here before save.
            result.setSeverity(repoVulnerabilityObject.getSeverity().toString());
            result.save();
        } else {
            result = foundRepoVulInfo;
            // Repository name and CVE stay as they are because they form the lookup key that found
            // this row.
            result.setVulnerability(repoVulnerabilityObject.getHtmlVulnerability());
            result.setSeverity(repoVulnerabilityObject.getSeverity().toString());
            result.save();
        }
        return result;
    }

    @Override
    public RepoVulInfo[] findByRepoName(String fullRepoName) {
        return activeObjects.find(RepoVulInfo.class, Query.select().where("FULL_REPO_NAME = ?", fullRepoName));
    }

    @Override
    public RepoVulInfo findByRepoNameAndId(String fullRepoName, Integer id) {
        // Matching the id together with the repository name means an id that belongs to another
        // repository yields null.
        RepoVulInfo[] repoVulInfoValues = activeObjects.find(RepoVulInfo.class, Query.select().where("FULL_REPO_NAME = ? AND ID = ?", fullRepoName, id));
        return repoVulInfoValues.length > 0 ? repoVulInfoValues[0] : null;
    }

    @Override
    public List<RepoVulInfo> findByRepoNameAndOrderedBySeverity(String fullRepoName) {
        List<RepoVulInfo> orderedVulnerabilities = new LinkedList<>();
        // One bucket per SeverityType; each keeps its findings in the order the database returned
        // them.
        List<RepoVulInfo> criticalVulnerabilities = new LinkedList<>();
        List<RepoVulInfo> highVulnerabilities = new LinkedList<>();
        List<RepoVulInfo> mediumVulnerabilities = new LinkedList<>();
        List<RepoVulInfo> lowVulnerabilities = new LinkedList<>();
        List<RepoVulInfo> licenseViolations = new LinkedList<>();
        List<RepoVulInfo> configIssues = new LinkedList<>();
        List<RepoVulInfo> iacIssues = new LinkedList<>();

        RepoVulInfo[] allAlerts = findByRepoName(fullRepoName);
        // A repository with no findings yields an empty list, never null.
        if (allAlerts != null && allAlerts.length > 0) {
            for (RepoVulInfo repoVulInfo : allAlerts) {
                // valueOf throws IllegalArgumentException for a stored string that is not a
                // SeverityType constant name, which aborts the whole listing. Example: a finding
                // stored as HIGH goes to the high bucket and is listed after every CONFIG, IAC and
                // CRITICAL finding.
                SeverityType severityType = SeverityType.valueOf(repoVulInfo.getSeverity());
                switch (severityType) {
                    case LOW:
                        lowVulnerabilities.add(repoVulInfo);
                        break;
                    case MEDIUM:
                        mediumVulnerabilities.add(repoVulInfo);
                        break;
                    case HIGH:
                        highVulnerabilities.add(repoVulInfo);
                        break;
                    case CRITICAL:
                        criticalVulnerabilities.add(repoVulInfo);
                        break;
                    case LICENSE:
                        licenseViolations.add(repoVulInfo);
                        break;
                    case CONFIG:
                        configIssues.add(repoVulInfo);
                        break;
                    case IAC:
                        iacIssues.add(repoVulInfo);
                        break;
                }
            }
        }
        // order by criticality: Config -> IAC -> Critical -> High -> Medium -> Low -> Licence
        orderedVulnerabilities.addAll(configIssues);
        orderedVulnerabilities.addAll(iacIssues);
        orderedVulnerabilities.addAll(criticalVulnerabilities);
        orderedVulnerabilities.addAll(highVulnerabilities);
        orderedVulnerabilities.addAll(mediumVulnerabilities);
        orderedVulnerabilities.addAll(lowVulnerabilities);
        orderedVulnerabilities.addAll(licenseViolations);

        return orderedVulnerabilities;
    }

    @Override
    public RepoVulInfo findByRepoNameAndCve(String fullRepoName, String cve) {
        RepoVulInfo result = null;
        // When duplicate rows exist for the pair, the first is returned, so add only ever updates
        // that one.
        RepoVulInfo[] repoVulInfoValues = activeObjects.find(RepoVulInfo.class, Query.select().where("FULL_REPO_NAME = ? AND CVE = ?", fullRepoName, cve));
        if (repoVulInfoValues != null && repoVulInfoValues.length > 0) {
            result = repoVulInfoValues[0];
        }
        return result;
    }

    @Override
    public void deleteIssues(String fullRepoName) {
        RepoVulInfo[] allRepoIssues = findByRepoName(fullRepoName);
        // A repository with no findings results in nothing being deleted.
        if (allRepoIssues != null) {
            activeObjects.delete(allRepoIssues);
        }
    }

    @Override
    public RepoVulInfo deleteIssue(Integer id) {
        // Looks up by primary key only, without checking the repository name; returns the removed
        // row, or null when the id is unknown.
        RepoVulInfo issue = activeObjects.get(RepoVulInfo.class, id);
        if (issue != null) {
            activeObjects.delete(issue);
        }
        return issue;
    }
}
