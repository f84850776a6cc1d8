// Stand-in for the JIRA platform (stubs/): not part of the plugin. See README.md.
package com.atlassian.jira.bc.issue.search;

import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;

import java.util.stream.Collectors;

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
        return new SearchResults(jira.issues.stream().filter(query::matches).collect(Collectors.toList()));
    }
}
