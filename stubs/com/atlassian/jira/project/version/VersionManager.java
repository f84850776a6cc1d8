package com.atlassian.jira.project.version;

import com.atlassian.jira.project.Project;

import java.util.ArrayList;
import java.util.List;

import standin.StandInJira;

/**
 * Stand-in for the JIRA platform: the fix versions of the in-memory JIRA.
 */
public class VersionManager {

    private final StandInJira jira;

    public VersionManager(final StandInJira jira) {
        this.jira = jira;
    }

    /** The version with that id, or null when there is none. */
    public Version getVersion(final Long id) {
        for (final Version version : jira.versions) {
            if (version.getId().equals(id)) {
                return version;
            }
        }
        return null;
    }

    /** All of the project's versions, archived ones included. */
    public List<Version> getVersions(final Project project) {
        final List<Version> result = new ArrayList<>();
        for (final Version version : jira.versions) {
            if (version.getProjectId().equals(project.getId())) {
                result.add(version);
            }
        }
        return result;
    }

    public List<Version> getVersionsReleased(final Long projectId, final boolean includeArchived) {
        return select(projectId, true, includeArchived);
    }

    public List<Version> getVersionsUnreleased(final Long projectId, final boolean includeArchived) {
        return select(projectId, false, includeArchived);
    }

    public List<Version> getVersionsArchived(final Project project) {
        final List<Version> result = new ArrayList<>();
        for (final Version version : getVersions(project)) {
            if (version.isArchived()) {
                result.add(version);
            }
        }
        return result;
    }

    private List<Version> select(final Long projectId, final boolean released, final boolean includeArchived) {
        final List<Version> result = new ArrayList<>();
        for (final Version version : jira.versions) {
            if (version.getProjectId().equals(projectId) && version.isReleased() == released
                    && (includeArchived || !version.isArchived())) {
                result.add(version);
            }
        }
        return result;
    }
}
