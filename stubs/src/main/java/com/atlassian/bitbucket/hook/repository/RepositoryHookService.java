// Stand-in for the Bitbucket Server host API, which no registry serves: only what the plug-in and the stand-in host call.
package com.atlassian.bitbucket.hook.repository;

import com.atlassian.bitbucket.scope.Scope;

public interface RepositoryHookService {
    RepositoryHook getByKey(Scope scope, String hookKey);

    RepositoryHook enable(EnableRepositoryHookRequest request);

    RepositoryHook disable(DisableRepositoryHookRequest request);
}
