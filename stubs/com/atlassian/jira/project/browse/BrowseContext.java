// Stand-in for the JIRA platform (stubs/): not part of the plugin. See README.md.
package com.atlassian.jira.project.browse;

import com.atlassian.jira.project.Project;

/**
 * Stand-in for the JIRA platform: the project being browsed.
 */
public class BrowseContext {

    private final Project project;

    public BrowseContext(final Project project) {
        this.project = project;
    }

    public Project getProject() {
        return project;
    }
}
