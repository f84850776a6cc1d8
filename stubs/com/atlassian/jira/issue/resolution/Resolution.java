// Stand-in for the JIRA platform (stubs/): not part of the plugin. See README.md.
package com.atlassian.jira.issue.resolution;

/**
 * Stand-in for the JIRA platform: an issue resolution.
 */
public class Resolution {

    private final String name;

    public Resolution(final String name) {
        this.name = name;
    }

    /** The stand-in has no translations: the name, whatever the locale. */
    public String getNameTranslation(final String locale) {
        return name;
    }
}
