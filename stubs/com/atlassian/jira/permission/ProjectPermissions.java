// Stand-in for the JIRA platform (stubs/): not part of the plugin. See README.md.
package com.atlassian.jira.permission;

/**
 * Stand-in for the JIRA platform: the project permissions that the plugin asks for.
 */
public enum ProjectPermissions {
    ADMINISTER_PROJECTS
}
