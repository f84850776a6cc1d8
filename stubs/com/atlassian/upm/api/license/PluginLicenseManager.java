// Stand-in for the JIRA platform (stubs/): not part of the plugin. See README.md.
package com.atlassian.upm.api.license;

import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

/**
 * Stand-in for the JIRA platform: the plugin's licence. The stand-in has no licence server, so it
 * always answers that there is no licence.
 */
public class PluginLicenseManager {

    public Option<PluginLicense> getLicense() {
        return Option.none();
    }
}
