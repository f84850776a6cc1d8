package com.atlassian.jira.issue.search;

/**
 * Stand-in for the JIRA platform: an issue search failed.
 */
public class SearchException extends Exception {

    private static final long serialVersionUID = 1L;
}
