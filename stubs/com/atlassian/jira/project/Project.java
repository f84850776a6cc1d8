// Stand-in for the JIRA platform (stubs/): not part of the plugin. See README.md.
package com.atlassian.jira.project;

import com.atlassian.jira.user.ApplicationUser;

/**
 * Stand-in for the JIRA platform: a project.
 */
public class Project {

    private final Long id;
    private final String key;
    private final String name;
    private final ApplicationUser projectLead;

    public Project(final Long id, final String key, final String name, final ApplicationUser projectLead) {
        this.id = id;
        this.key = key;
        this.name = name;
        this.projectLead = projectLead;
    }

    public Long getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public ApplicationUser getProjectLead() {
        return projectLead;
    }
}
