// Stand-in for the Bitbucket Server host API, which no registry serves: only what the plug-in and the stand-in host call.
package com.atlassian.bitbucket.repository;

import com.atlassian.bitbucket.util.NamedLink;
import com.atlassian.bitbucket.util.Page;
import com.atlassian.bitbucket.util.PageRequest;

import java.util.Set;

public interface RepositoryService {
    Page<Repository> findAll(PageRequest pageRequest);

    Page<Repository> findByProjectId(int projectId, PageRequest pageRequest);

    Repository getBySlug(String projectKey, String slug);

    Set<NamedLink> getCloneLinks(RepositoryCloneLinksRequest request);
}
