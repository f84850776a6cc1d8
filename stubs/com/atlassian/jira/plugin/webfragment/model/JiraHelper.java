// Stand-in for the JIRA platform (stubs/): not part of the plugin. See README.md.
package com.atlassian.jira.plugin.webfragment.model;

import java.util.Map;

/**
 * Stand-in for the JIRA platform: what the page around a web panel holds, such as its "issue".
 */
public class JiraHelper {

    private final Map<String, Object> contextParams;

    public JiraHelper(final Map<String, Object> contextParams) {
        this.contextParams = contextParams;
    }

    public Map<String, Object> getContextParams() {
        return contextParams;
    }
}
