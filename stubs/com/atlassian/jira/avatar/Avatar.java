// Stand-in for the JIRA platform (stubs/): not part of the plugin. See README.md.
package com.atlassian.jira.avatar;

/**
 * Stand-in for the JIRA platform: an avatar, in the sizes the plugin asks for.
 */
public interface Avatar {

    enum Size {
        MEDIUM
    }
}
