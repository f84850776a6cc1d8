// Stand-in for the JIRA platform (stubs/): not part of the plugin. See README.md.
package com.atlassian.jira.issue.issuetype;

import com.atlassian.jira.util.I18nHelper;

/**
 * Stand-in for the JIRA platform: an issue type. Issue types are equal by id.
 */
public class IssueType {

    private final String id;
    private final String name;

    public IssueType(final String id, final String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** The stand-in has no translations: the name. */
    public String getNameTranslation(final I18nHelper i18n) {
        return name;
    }

    public String getCompleteIconUrl() {
        return "/images/icons/issuetypes/" + name.toLowerCase() + ".png";
    }

    @Override
    public boolean equals(final Object other) {
        return other instanceof IssueType && id.equals(((IssueType) other).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
