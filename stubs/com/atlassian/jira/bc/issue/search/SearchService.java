package com.atlassian.jira.bc.issue.search;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;

import java.util.ArrayList;
import java.util.List;

import standin.StandInJira;

/**
 * Stand-in for the JIRA platform: runs a query on the issues of the in-memory JIRA. Every user may
 * see every issue there.
 */
public class SearchService {

    private final StandInJira jira;

    public SearchService(final StandInJira jira) {
        this.jira = jira;
    }

    public SearchResults search(final ApplicationUser user, final Query query, final PagerFilter pager)
            throws SearchException {
        final List<Issue> found = new ArrayList<>();
        for (final Issue issue : jira.issues) {
            if (query.matches(issue)) {
                found.add(issue);
            }
        }
        return new SearchResults(found);
    }
}
