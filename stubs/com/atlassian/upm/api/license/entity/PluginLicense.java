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
