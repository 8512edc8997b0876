// Stand-in for the Bitbucket Server host API, which no registry serves: only what the plug-in and the stand-in host call.
package com.atlassian.bitbucket.repository;

public class Branch extends MinimalRef {
    private final String latestCommit;
    private final boolean isDefault;

    public Branch(String displayId, String latestCommit, boolean isDefault) {
        super("refs/heads/" + displayId, displayId, StandardRefType.BRANCH);
        this.latestCommit = latestCommit;
        this.isDefault = isDefault;
    }

    public String getLatestCommit() {
        return latestCommit;
    }

    public boolean getIsDefault() {
        return isDefault;
    }
}
