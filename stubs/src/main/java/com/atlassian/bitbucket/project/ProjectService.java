// Stand-in for the Bitbucket Server host API, which no registry serves: only what the plug-in and the stand-in host call.
package com.atlassian.bitbucket.project;

import com.atlassian.bitbucket.util.Page;
import com.atlassian.bitbucket.util.PageRequest;

public interface ProjectService {
    Page<Project> findAll(PageRequest pageRequest);

    Project getByKey(String projectKey);
}
