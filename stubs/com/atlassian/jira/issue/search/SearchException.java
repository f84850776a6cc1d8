// Stand-in for the JIRA platform (stubs/): not part of the plugin. See README.md.
package com.atlassian.jira.issue.search;

/**
 * Stand-in for the JIRA platform: an issue search failed.
 */
public class SearchException extends Exception {

    private static final long serialVersionUID = 1L;
}
