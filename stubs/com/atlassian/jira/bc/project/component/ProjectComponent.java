// Stand-in for the JIRA platform (stubs/): not part of the plugin. See README.md.
package com.atlassian.jira.bc.project.component;

/**
 * Stand-in for the JIRA platform: a component of a project. Components are equal by id.
 */
public class ProjectComponent {

    private final Long id;
    private final Long projectId;
    private final String name;

    public ProjectComponent(final Long id, final Long projectId, final String name) {
        this.id = id;
        this.projectId = projectId;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public Long getProjectId() {
        return projectId;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(final Object other) {
        return other instanceof ProjectComponent && id.equals(((ProjectComponent) other).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
