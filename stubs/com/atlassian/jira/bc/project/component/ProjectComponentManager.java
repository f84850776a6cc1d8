// Stand-in for the JIRA platform (stubs/): not part of the plugin. See README.md.
package com.atlassian.jira.bc.project.component;

import java.util.Collection;
import java.util.stream.Collectors;

import standin.StandInJira;

/**
 * Stand-in for the JIRA platform: the components of the in-memory JIRA.
 */
public class ProjectComponentManager {

    private final StandInJira jira;

    public ProjectComponentManager(final StandInJira jira) {
        this.jira = jira;
    }

    public Collection<ProjectComponent> findAllForProject(final Long projectId) {
        return jira.components.stream().filter(component -> component.getProjectId().equals(projectId))
                .collect(Collectors.toList());
    }

    /** The component with that id, or null when there is none. */
    public ProjectComponent getProjectComponent(final Long id) {
        return jira.components.stream().filter(component -> component.getId().equals(id)).findFirst().orElse(null);
    }
}
