// Stand-in for the JIRA platform (stubs/): not part of the plugin. See README.md.
package com.atlassian.jira.issue.fields.config.manager;

import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.Project;

import java.util.Collection;

import standin.StandInJira;

/**
 * Stand-in for the JIRA platform: issue type schemes. The in-memory JIRA has only the default
 * scheme, which holds every issue type.
 */
public class IssueTypeSchemeManager {

    private final StandInJira jira;

    public IssueTypeSchemeManager(final StandInJira jira) {
        this.jira = jira;
    }

    public Collection<IssueType> getIssueTypesForProject(final Project project) {
        return jira.issueTypes;
    }
}
