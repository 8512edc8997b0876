/*
 * The ref fields are copied from Bitbucket. In a pull request ref the type is null instead, and
 * Gson leaves null fields out of the JSON by default.
 */
package models;

/**
 * A ref in a change or a pull request; latestCommit is null in a change.
 */
public class RefDto {

    private final String id;
    private final String displayId;
    private final String type;
    private final String latestCommit;

    public RefDto(String id, String displayId, String type, String latestCommit) {
        this.id = id;
        this.displayId = displayId;
        this.type = type;
        this.latestCommit = latestCommit;
    }
}
