// Stand-in for the JIRA platform (stubs/): not part of the plugin. See README.md.
package com.atlassian.jira.issue.search;

import com.atlassian.jira.issue.Issue;

import java.util.List;

/**
 * Stand-in for the JIRA platform: the issues that a search found.
 */
public class SearchResults {

    private final List<Issue> results;

    public SearchResults(final List<Issue> results) {
        this.results = results;
    }

    public List<Issue> getResults() {
        return results;
    }

    public int getTotal() {
        return results.size();
    }
}
