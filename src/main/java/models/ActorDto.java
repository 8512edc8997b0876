/*
 * Actor part of a webhook payload, filled by ConvertUtils from a Bitbucket user. It has no
 * getters, so its fields reach the JSON only through Gson's field reflection.
 */
package models;

public class ActorDto {

    private final Integer id;
    private final String name;
    private final String slug;
    private final String displayName;
    private final String emailAddress;

    public ActorDto(Integer id, String name, String slug, String displayName, String emailAddress) {
        this.id = id;
        this.name = name;
        this.slug = slug;
        this.displayName = displayName;
        this.emailAddress = emailAddress;
    }
}
