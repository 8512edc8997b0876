/*
 * Active Objects entity keeping one HTML summary per commit string; both columns use unlimited
 * length so long values fit.
 */
package activeObject;

import net.java.ao.Entity;
import net.java.ao.schema.StringLength;

public interface CommitSummaryBuild extends Entity {

    String getCommit();

    @StringLength(value = StringLength.UNLIMITED)
    void setCommit(String commit);

    String getSummaryHtml();

    @StringLength(value = StringLength.UNLIMITED)
    void setSummaryHtml(String summaryHtmlBuild);
}
