// Stand-in for the JIRA platform (stubs/): not part of the plugin. See README.md.
package com.atlassian.jira.project;

import standin.StandInJira;

/**
 * Stand-in for the JIRA platform: the projects of the in-memory JIRA.
 */
public class ProjectManager {

    private final StandInJira jira;

    public ProjectManager(final StandInJira jira) {
        this.jira = jira;
    }

    /** The project with that key, or null when there is none. */
    public Project getProjectObjByKey(final String key) {
        return jira.projects.stream().filter(project -> project.getKey().equals(key)).findFirst().orElse(null);
    }

    /** The project with that id, or null when there is none. */
    public Project getProjectObj(final Long id) {
        return jira.projects.stream().filter(project -> project.getId().equals(id)).findFirst().orElse(null);
    }
}
