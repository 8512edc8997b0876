/*
 * One clone link in a repository payload, as a name and an href.
 */
package models;

public class LinkDto {

    private final String name;
    private final String href;

    public LinkDto(String name, String href) {
        this.name = name;
        this.href = href;
    }
}
