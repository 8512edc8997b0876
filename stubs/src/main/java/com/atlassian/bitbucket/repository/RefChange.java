// Stand-in for the Bitbucket Server host API, which no registry serves: only what the plug-in and the stand-in host call.
package com.atlassian.bitbucket.repository;

public class RefChange {
    private final MinimalRef ref;
    private final String fromHash;
    private final String toHash;
    private final RefChangeType type;

    public RefChange(MinimalRef ref, String fromHash, String toHash, RefChangeType type) {
        this.ref = ref;
        this.fromHash = fromHash;
        this.toHash = toHash;
        this.type = type;
    }

    public MinimalRef getRef() {
        return ref;
    }

    public String getRefId() {
        return ref.getId();
    }

    public String getFromHash() {
        return fromHash;
    }

    public String getToHash() {
        return toHash;
    }

    public RefChangeType getType() {
        return type;
    }
}
