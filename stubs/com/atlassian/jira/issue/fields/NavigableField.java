// Stand-in for the JIRA platform (stubs/): not part of the plugin. See README.md.
package com.atlassian.jira.issue.fields;

/**
 * Stand-in for the JIRA platform: a field that issue navigation can show.
 */
public class NavigableField implements Field {

    private final String id;
    private final String nameKey;
    private final String name;

    public NavigableField(final String id, final String nameKey, final String name) {
        this.id = id;
        this.nameKey = nameKey;
        this.name = name;
    }

    @Override
    public String getId() {
        return id;
    }

    public String getNameKey() {
        return nameKey;
    }

    @Override
    public String getName() {
        return name;
    }
}
