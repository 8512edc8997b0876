/*
 * Default-branch part of a repository payload, built through setters and written by Gson from its
 * fields. With Gson's default naming, the flag appears in the JSON as "isDefault".
 */
package models;

public class BranchDto {

    private String id;
    private String displayId;
    private String type;
    private String latestCommit;
    private boolean isDefault;

    public void setId(String id) {
        this.id = id;
    }

    public void setDisplayId(String displayId) {
        this.displayId = displayId;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setLatestCommit(String latestCommit) {
        this.latestCommit = latestCommit;
    }

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }
}
