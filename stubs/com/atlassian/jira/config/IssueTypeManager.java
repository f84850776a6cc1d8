// Stand-in for the JIRA platform (stubs/): not part of the plugin. See README.md.
package com.atlassian.jira.config;

import com.atlassian.jira.issue.issuetype.IssueType;

import standin.StandInJira;

/**
 * Stand-in for the JIRA platform: the issue types of the in-memory JIRA.
 */
public class IssueTypeManager {

    private final StandInJira jira;

    public IssueTypeManager(final StandInJira jira) {
        this.jira = jira;
    }

    /** The issue type with that id, or null when there is none. */
    public IssueType getIssueType(final String id) {
        return jira.issueTypes.stream().filter(issueType -> issueType.getId().equals(id)).findFirst().orElse(null);
    }
}
