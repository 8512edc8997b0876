/*
 * Repository part of a webhook payload. links maps a link kind to its list, and ConvertUtils fills
 * only the "clone" key, giving JSON such as {"clone":[{"name":...,"href":...}]}.
 */
package models;

import java.util.List;
import java.util.Map;

public class RepositoryDto {

    private final Integer id;
    private final String slug;
    private final String name;
    private final ProjectDto project;
    private final BranchDto defaultBranch;
    private final Map<String, List<LinkDto>> links;

    public RepositoryDto(Integer id, String slug, String name, ProjectDto project, BranchDto defaultBranch, Map<String, List<LinkDto>> links) {
        this.id = id;
        this.slug = slug;
        this.name = name;
        this.project = project;
        this.defaultBranch = defaultBranch;
        this.links = links;
    }
}
