// Stand-in for the JIRA platform (stubs/): not part of the plugin. See README.md.
package com.atlassian.jira.issue.worklog;

import com.atlassian.jira.issue.Issue;

import java.util.List;
import java.util.stream.Collectors;

import standin.StandInJira;

/**
 * Stand-in for the JIRA platform: the worklogs of the in-memory JIRA.
 */
public class WorklogManager {

    private final StandInJira jira;

    public WorklogManager(final StandInJira jira) {
        this.jira = jira;
    }

    public List<Worklog> getByIssue(final Issue issue) {
        return jira.worklogs.stream().filter(worklog -> worklog.getIssue() == issue).collect(Collectors.toList());
    }
}
