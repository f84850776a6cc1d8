// Stand-in for the JIRA platform (stubs/): not part of the plugin. See README.md.
package com.atlassian.jira.project.version;

import com.atlassian.jira.project.Project;

import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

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
        return jira.versions.stream().filter(version -> version.getId().equals(id)).findFirst().orElse(null);
    }

    /** All of the project's versions, archived ones included. */
    public List<Version> getVersions(final Project project) {
        return select(project.getId(), version -> true);
    }

    public List<Version> getVersionsReleased(final Long projectId, final boolean includeArchived) {
        return select(projectId, version -> version.isReleased() && (includeArchived || !version.isArchived()));
    }

    public List<Version> getVersionsUnreleased(final Long projectId, final boolean includeArchived) {
        return select(projectId, version -> !version.isReleased() && (includeArchived || !version.isArchived()));
    }

    public List<Version> getVersionsArchived(final Project project) {
        return select(project.getId(), Version::isArchived);
    }

    private List<Version> select(final Long projectId, final Predicate<Version> test) {
        return jira.versions.stream().filter(version -> version.getProjectId().equals(projectId) && test.test(version))
                .collect(Collectors.toList());
    }
}
