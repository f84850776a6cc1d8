// Stand-in for the JIRA platform (stubs/): not part of the plugin. See README.md.
package com.atlassian.jira.user;

/**
 * Stand-in for the JIRA platform: a user. Its key differs from its name, as in JIRA.
 */
public class ApplicationUser {

    private final String key;
    private final String name;
    private final String displayName;

    public ApplicationUser(final String key, final String name, final String displayName) {
        this.key = key;
        this.name = name;
        this.displayName = displayName;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }
}
