// Stand-in for the JIRA platform (stubs/): not part of the plugin. See README.md.
package com.atlassian.query;

import com.atlassian.jira.issue.Issue;

/**
 * Stand-in for the JIRA platform: a JQL query, as built by JqlQueryBuilder. Each clause left null
 * matches every issue.
 */
public class Query {

    private final String project;
    private final String assignee;
    private final String statusCategoryNot;

    public Query(final String project, final String assignee, final String statusCategoryNot) {
        this.project = project;
        this.assignee = assignee;
        this.statusCategoryNot = statusCategoryNot;
    }

    /**
     * project = x matches the project's key or name, as JQL does. A resolved issue is in the
     * status category done.
     */
    public boolean matches(final Issue issue) {
        final String statusCategory = issue.getResolutionDate() != null ? "done" : "indeterminate";
        return (project == null || project.equals(issue.getProjectObject().getKey())
                        || project.equals(issue.getProjectObject().getName()))
                && (assignee == null || issue.getAssigneeUser() != null && assignee.equals(issue.getAssigneeUser().getName()))
                && (statusCategoryNot == null || !statusCategoryNot.equals(statusCategory));
    }
}
