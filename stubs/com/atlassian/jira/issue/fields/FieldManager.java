// Stand-in for the JIRA platform (stubs/): not part of the plugin. See README.md.
package com.atlassian.jira.issue.fields;

import java.util.LinkedHashSet;
import java.util.Set;

import standin.StandInJira;

/**
 * Stand-in for the JIRA platform: the system fields, and the custom fields of the in-memory JIRA.
 */
public class FieldManager {

    private static final String CUSTOM_FIELD_PREFIX = "customfield_";

    /** The system fields, each with the name key issue.field.&lt;id&gt;. */
    private static final Set<NavigableField> SYSTEM_FIELDS = new LinkedHashSet<>();

    static {
        for (final String id : new String[] {"summary", "assignee", "creator", "reporter", "priority", "resolution",
            "environment"}) {
            SYSTEM_FIELDS.add(new NavigableField(id, "issue.field." + id, Character.toUpperCase(id.charAt(0)) + id.substring(1)));
        }
    }

    private final StandInJira jira;

    public FieldManager(final StandInJira jira) {
        this.jira = jira;
    }

    public Set<NavigableField> getAllAvailableNavigableFields() throws FieldException {
        return new LinkedHashSet<>(SYSTEM_FIELDS);
    }

    /** The system or custom field with that id, or null when there is none. */
    public Field getField(final String id) {
        if (isCustomFieldId(id)) {
            return jira.customFieldManager.getCustomFieldObject(id);
        }
        return SYSTEM_FIELDS.stream().filter(field -> field.getId().equals(id)).findFirst().orElse(null);
    }

    public boolean isCustomFieldId(final String id) {
        return id.startsWith(CUSTOM_FIELD_PREFIX);
    }
}
