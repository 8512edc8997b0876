// Stand-in for the Bitbucket Server host API, which no registry serves: only what the plug-in and the stand-in host call.
package com.atlassian.bitbucket.commit;

/**
 * Holds only an id, while Bitbucket's Commit is an interface that also gives author, message and
 * parents.
 */
public class Commit {
    private final String id;

    public Commit(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
