// Stand-in for the JIRA platform (stubs/): not part of the plugin. See README.md.
package com.atlassian.upm.api.license.entity;

import com.atlassian.upm.api.util.Option;

/**
 * Stand-in for the JIRA platform: a plugin's licence. The stand-in never has one.
 */
public interface PluginLicense {

    String getDescription();

    boolean isEvaluation();

    boolean isMaintenanceExpired();

    Option<LicenseError> getError();
}
