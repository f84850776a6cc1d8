package com.atlassian.jira.bc.project.component;

import java.util.ArrayList;
import java.util.Collection;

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
        final Collection<ProjectComponent> result = new ArrayList<>();
        for (final ProjectComponent component : jira.components) {
            if (component.getProjectId().equals(projectId)) {
                result.add(component);
            }
        }
        return result;
    }

    /** The component with that id, or null when there is none. */
    public ProjectComponent getProjectComponent(final Long id) {
        for (final ProjectComponent component : jira.components) {
            if (component.getId().equals(id)) {
                return component;
            }
        }
        return null;
    }
}
