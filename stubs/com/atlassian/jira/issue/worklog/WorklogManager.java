package com.atlassian.jira.issue.worklog;

import com.atlassian.jira.issue.Issue;

import java.util.ArrayList;
import java.util.List;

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
        final List<Worklog> result = new ArrayList<>();
        for (final Worklog worklog : jira.worklogs) {
            if (worklog.getIssue() == issue) {
                result.add(worklog);
            }
        }
        return result;
    }
}
