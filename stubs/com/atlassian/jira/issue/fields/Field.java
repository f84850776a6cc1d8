package com.atlassian.jira.issue.fields;

/**
 * Stand-in for the JIRA platform: a system or custom field.
 */
public interface Field {

    String getId();

    String getName();
}
