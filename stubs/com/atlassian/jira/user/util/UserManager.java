// Stand-in for the JIRA platform (stubs/): not part of the plugin. See README.md.
package com.atlassian.jira.user.util;

import com.atlassian.jira.user.ApplicationUser;

import java.util.Collection;

import standin.StandInJira;

/**
 * Stand-in for the JIRA platform: the users of the in-memory JIRA.
 */
public class UserManager {

    private final StandInJira jira;

    public UserManager(final StandInJira jira) {
        this.jira = jira;
    }

    public Collection<ApplicationUser> getAllApplicationUsers() {
        return jira.users;
    }

    /** The user with that key, or null when there is none. */
    public ApplicationUser getUserByKey(final String key) {
        return jira.users.stream().filter(user -> user.getKey().equals(key)).findFirst().orElse(null);
    }
}
