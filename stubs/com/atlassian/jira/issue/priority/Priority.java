// Stand-in for the JIRA platform (stubs/): not part of the plugin. See README.md.
package com.atlassian.jira.issue.priority;

/**
 * Stand-in for the JIRA platform: an issue priority.
 */
public class Priority {

    private final String name;

    public Priority(final String name) {
        this.name = name;
    }

    /** The stand-in has no translations: the name, whatever the locale. */
    public String getNameTranslation(final String locale) {
        return name;
    }
}
