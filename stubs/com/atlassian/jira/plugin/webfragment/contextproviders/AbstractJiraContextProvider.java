// Stand-in for the JIRA platform (stubs/): not part of the plugin. See README.md.
package com.atlassian.jira.plugin.webfragment.contextproviders;

import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Map;

/**
 * Stand-in for the JIRA platform: the base of a web panel's context provider. The host renders the
 * panel's view with the map it gives.
 */
public abstract class AbstractJiraContextProvider {

    public abstract Map<String, Object> getContextMap(ApplicationUser user, JiraHelper helper);
}
