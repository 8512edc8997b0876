// Stand-in for the Bitbucket Server host API, which no registry serves: only what the plug-in and the stand-in host call.
package com.atlassian.bitbucket.user;

public class ApplicationUser {
    private final int id;
    private final String name;
    private final String displayName;
    private final String emailAddress;

    public ApplicationUser(int id, String name, String displayName, String emailAddress) {
        this.id = id;
        this.name = name;
        this.displayName = displayName;
        this.emailAddress = emailAddress;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getSlug() {
        return name.toLowerCase();
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmailAddress() {
        return emailAddress;
    }
}
