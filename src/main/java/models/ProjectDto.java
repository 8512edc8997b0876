/*
 * Project part of a repository payload, with id, key and name copied from the Bitbucket project.
 */
package models;

public class ProjectDto {

    private final Integer id;
    private final String key;
    private final String name;

    public ProjectDto(Integer id, String key, String name) {
        this.id = id;
        this.key = key;
        this.name = name;
    }
}
