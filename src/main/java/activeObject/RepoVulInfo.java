/*
 * Active Objects entity for one finding in a repository, matched by full repository name and CVE,
 * with unlimited-length vulnerability HTML and severity stored as text.
 */
package activeObject;

import net.java.ao.Entity;
import net.java.ao.schema.StringLength;

public interface RepoVulInfo extends Entity {

    String getFullRepoName();

    void setFullRepoName(String fullRepoName);

    String getVulnerability();

    @StringLength(value = StringLength.UNLIMITED)
    void setVulnerability(String vulnerability);

    String getCve();

    void setCve(String cve);

    String getSeverity();

    void setSeverity(String severity);
}
