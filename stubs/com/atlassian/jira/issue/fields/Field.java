// Stand-in for the JIRA platform (stubs/): not part of the plugin. See README.md.
package com.atlassian.jira.issue.fields;

/**
 * Stand-in for the JIRA platform: a system or custom field.
 */
public interface Field {

    String getId();

    String getName();
}
