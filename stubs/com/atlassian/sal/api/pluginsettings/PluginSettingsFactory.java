// Stand-in for the JIRA platform (stubs/): not part of the plugin. See README.md.
package com.atlassian.sal.api.pluginsettings;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the JIRA platform: plugin settings in memory. The host makes one factory and hands it
 * to every class that takes one, so they all share its settings.
 */
public class PluginSettingsFactory {

    private final Map<String, PluginSettings> settings = new HashMap<>();

    public PluginSettings createSettingsForKey(final String key) {
        return settings.computeIfAbsent(key, k -> new PluginSettings());
    }
}
