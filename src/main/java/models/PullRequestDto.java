/*
 * Pull request part of a webhook payload. state holds the enum name, such as MERGED or DECLINED.
 * Both refs carry their latest commit but no type.
 */
package models;

public class PullRequestDto {

    private final Long id;
    private final String title;
    private final String state;
    private final RefDto fromRef;
    private final RefDto toRef;

    public PullRequestDto(Long id, String title, String state, RefDto fromRef, RefDto toRef) {
        this.id = id;
        this.title = title;
        this.state = state;
        this.fromRef = fromRef;
        this.toRef = toRef;
    }
}
