// Stand-in for the JIRA platform (stubs/): not part of the plugin. See README.md.
package com.atlassian.jira.web.bean;

/**
 * Stand-in for the JIRA platform: the paging of a search. The plugin asks only for all results in
 * one page.
 */
public class PagerFilter {

    public static PagerFilter getUnlimitedFilter() {
        return new PagerFilter();
    }
}
