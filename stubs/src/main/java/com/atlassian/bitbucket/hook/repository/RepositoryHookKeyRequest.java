// Stand-in for the Bitbucket Server host API, which no registry serves: only what the plug-in and the stand-in host call.
package com.atlassian.bitbucket.hook.repository;

import com.atlassian.bitbucket.scope.Scope;

import java.util.function.Supplier;

/** What the enable and disable requests share: the scope and the hook's module key. */
public abstract class RepositoryHookKeyRequest {
    private final Scope scope;
    private final String hookKey;

    protected RepositoryHookKeyRequest(Scope scope, String hookKey) {
        this.scope = scope;
        this.hookKey = hookKey;
    }

    public Scope getScope() {
        return scope;
    }

    public String getHookKey() {
        return hookKey;
    }

    public abstract static class Builder<R extends RepositoryHookKeyRequest> {
        private final Supplier<R> request;

        protected Builder(Supplier<R> request) {
            this.request = request;
        }

        public R build() {
            return request.get();
        }
    }
}
