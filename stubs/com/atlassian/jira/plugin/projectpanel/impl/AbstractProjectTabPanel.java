// Stand-in for the JIRA platform (stubs/): not part of the plugin. See README.md.
package com.atlassian.jira.plugin.projectpanel.impl;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.project.browse.BrowseContext;
import com.atlassian.jira.security.JiraAuthenticationContext;

import java.util.Map;

/**
 * Stand-in for the JIRA platform: the base of a project tab. The host shows the tab when showPanel
 * says so, and renders the tab's view with the parameters of createVelocityParams.
 */
public abstract class AbstractProjectTabPanel {

    protected final JiraAuthenticationContext authenticationContext;

    protected AbstractProjectTabPanel() {
        this.authenticationContext = ComponentAccessor.getJiraAuthenticationContext();
    }

    public abstract boolean showPanel(BrowseContext ctx);

    protected abstract Map<String, Object> createVelocityParams(BrowseContext ctx);
}
