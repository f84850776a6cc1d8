// Stand-in for the JIRA platform (stubs/): not part of the plugin. See README.md.
package com.atlassian.jira.util;

/**
 * Stand-in for the JIRA platform: the current user's translations. The stand-in has none, so
 * names are shown as they are.
 */
public class I18nHelper {
}
