// Stand-in for the JIRA platform (stubs/): not part of the plugin. See README.md.
package com.atlassian.jira.issue;

import com.atlassian.jira.issue.fields.CustomField;

import java.util.List;

import standin.StandInJira;

/**
 * Stand-in for the JIRA platform: the custom fields of the in-memory JIRA. Every custom field
 * there has a global context, so it applies to every project and issue type.
 */
public class CustomFieldManager {

    private final StandInJira jira;

    public CustomFieldManager(final StandInJira jira) {
        this.jira = jira;
    }

    public List<CustomField> getCustomFieldObjects(final Long projectId, final List<String> issueTypeIds) {
        return jira.customFields;
    }

    /** The custom field with that id, or null when there is none. */
    public CustomField getCustomFieldObject(final String id) {
        return jira.customFields.stream().filter(field -> field.getId().equals(id)).findFirst().orElse(null);
    }
}
