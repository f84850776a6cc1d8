// Stand-in for the JIRA platform (stubs/): not part of the plugin. See README.md.
package com.atlassian.jira.issue.worklog;

import com.atlassian.jira.issue.Issue;

import java.util.Date;

/**
 * Stand-in for the JIRA platform: work logged on an issue, in seconds, by the author's user key.
 */
public class Worklog {

    private final Long id;
    private final Issue issue;
    private final String authorKey;
    private final Long timeSpent;
    private final Date updated;

    public Worklog(final Long id, final Issue issue, final String authorKey, final Long timeSpent, final Date updated) {
        this.id = id;
        this.issue = issue;
        this.authorKey = authorKey;
        this.timeSpent = timeSpent;
        this.updated = updated;
    }

    public Long getId() {
        return id;
    }

    public Issue getIssue() {
        return issue;
    }

    public String getAuthorKey() {
        return authorKey;
    }

    public Long getTimeSpent() {
        return timeSpent;
    }

    public Date getUpdated() {
        return updated;
    }
}
