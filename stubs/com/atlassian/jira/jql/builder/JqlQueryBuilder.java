// Stand-in for the JIRA platform (stubs/): not part of the plugin. See README.md.
package com.atlassian.jira.jql.builder;

import com.atlassian.query.Query;

/**
 * Stand-in for the JIRA platform: builds a JQL query from the clauses that the plugin uses, all
 * joined by AND.
 */
public final class JqlQueryBuilder {

    private String project;
    private String assignee;
    private String statusCategoryNot;

    public static JqlQueryBuilder newBuilder() {
        return new JqlQueryBuilder();
    }

    public JqlQueryBuilder where() {
        return this;
    }

    public JqlQueryBuilder and() {
        return this;
    }

    public JqlQueryBuilder project(final String project) {
        this.project = project;
        return this;
    }

    public JqlQueryBuilder assigneeUser(final String userName) {
        this.assignee = userName;
        return this;
    }

    public ConditionBuilder statusCategory() {
        return new ConditionBuilder();
    }

    public Query buildQuery() {
        return new Query(project, assignee, statusCategoryNot);
    }

    /** The condition on the status category. */
    public final class ConditionBuilder {

        public JqlQueryBuilder notEq(final String statusCategory) {
            statusCategoryNot = statusCategory;
            return JqlQueryBuilder.this;
        }
    }
}
