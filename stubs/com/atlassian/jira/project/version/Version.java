// Stand-in for the JIRA platform (stubs/): not part of the plugin. See README.md.
package com.atlassian.jira.project.version;

import java.util.Date;

/**
 * Stand-in for the JIRA platform: a fix version of a project. Versions are equal by id.
 */
public class Version {

    private final Long id;
    private final Long projectId;
    private final String name;
    private final Date startDate;
    private final Date releaseDate;
    private final boolean released;
    private final boolean archived;

    public Version(final Long id, final Long projectId, final String name, final Date startDate, final Date releaseDate,
            final boolean released, final boolean archived) {
        this.id = id;
        this.projectId = projectId;
        this.name = name;
        this.startDate = startDate;
        this.releaseDate = releaseDate;
        this.released = released;
        this.archived = archived;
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

    public Date getStartDate() {
        return startDate;
    }

    public Date getReleaseDate() {
        return releaseDate;
    }

    public boolean isReleased() {
        return released;
    }

    public boolean isArchived() {
        return archived;
    }

    @Override
    public boolean equals(final Object other) {
        return other instanceof Version && id.equals(((Version) other).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
