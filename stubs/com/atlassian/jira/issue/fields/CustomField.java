// Stand-in for the JIRA platform (stubs/): not part of the plugin. See README.md.
package com.atlassian.jira.issue.fields;

/**
 * Stand-in for the JIRA platform: a custom field, with an id such as customfield_10000.
 */
public class CustomField extends NavigableField {

    public CustomField(final String id, final String name) {
        super(id, name, name);
    }
}
