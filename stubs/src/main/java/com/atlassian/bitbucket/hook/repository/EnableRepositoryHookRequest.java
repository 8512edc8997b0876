// Stand-in for the Bitbucket Server host API, which no registry serves: only what the plug-in and the stand-in host call.
package com.atlassian.bitbucket.hook.repository;

import com.atlassian.bitbucket.scope.Scope;

public class EnableRepositoryHookRequest extends RepositoryHookKeyRequest {
    private EnableRepositoryHookRequest(Scope scope, String hookKey) {
        super(scope, hookKey);
    }

    public static class Builder extends RepositoryHookKeyRequest.Builder<EnableRepositoryHookRequest> {
        public Builder(Scope scope, String hookKey) {
            super(() -> new EnableRepositoryHookRequest(scope, hookKey));
        }
    }
}
