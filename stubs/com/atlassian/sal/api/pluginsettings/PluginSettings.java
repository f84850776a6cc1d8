// Stand-in for the JIRA platform (stubs/): not part of the plugin. See README.md.
package com.atlassian.sal.api.pluginsettings;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the JIRA platform: the settings stored under one key, in memory.
 */
public class PluginSettings {

    private final Map<String, Object> values = new HashMap<>();

    /** The value, or null when none is stored. */
    public Object get(final String key) {
        return values.get(key);
    }

    /** Stores the value; a null value removes the setting. */
    public Object put(final String key, final Object value) {
        return value == null ? values.remove(key) : values.put(key, value);
    }
}
