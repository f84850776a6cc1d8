// Stand-in for the JIRA platform (stubs/): not part of the plugin. See README.md.
package com.atlassian.jira.util;

import java.util.Locale;

/**
 * Stand-in for the JIRA platform: durations written the short way, such as 1h 30m.
 */
public class JiraDurationUtils {

    public String getShortFormattedDuration(final Long seconds, final Locale locale) {
        final long hours = seconds / 3600;
        final long minutes = seconds % 3600 / 60;
        if (hours == 0) {
            return minutes + "m";
        }
        return minutes == 0 ? hours + "h" : hours + "h " + minutes + "m";
    }
}
