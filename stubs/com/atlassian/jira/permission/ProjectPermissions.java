package com.atlassian.jira.permission;

/**
 * Stand-in for the JIRA platform: the project permissions that the plugin asks for.
 */
public enum ProjectPermissions {
    ADMINISTER_PROJECTS
}
