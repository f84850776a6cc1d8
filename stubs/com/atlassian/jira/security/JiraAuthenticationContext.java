// Stand-in for the JIRA platform (stubs/): not part of the plugin. See README.md.
package com.atlassian.jira.security;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;

import java.util.Locale;

/**
 * Stand-in for the JIRA platform: who is logged in, set by the host, and in which locale (English).
 */
public class JiraAuthenticationContext {

    private ApplicationUser loggedInUser;

    public ApplicationUser getLoggedInUser() {
        return loggedInUser;
    }

    public void setLoggedInUser(final ApplicationUser loggedInUser) {
        this.loggedInUser = loggedInUser;
    }

    public Locale getLocale() {
        return Locale.ENGLISH;
    }

    public I18nHelper getI18nHelper() {
        return new I18nHelper();
    }
}
