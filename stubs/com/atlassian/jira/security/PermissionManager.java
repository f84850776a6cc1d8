// Stand-in for the JIRA platform (stubs/): not part of the plugin. See README.md.
package com.atlassian.jira.security;

import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;

/**
 * Stand-in for the JIRA platform: permissions. In the in-memory JIRA a project's lead, and no one
 * else, administers the project.
 */
public class PermissionManager {

    public boolean hasPermission(final ProjectPermissions permission, final Project project, final ApplicationUser user) {
        return project != null && user != null && user.getKey().equals(project.getProjectLead().getKey());
    }
}
