// Stand-in for the JIRA platform (stubs/): not part of the plugin. See README.md.
package com.atlassian.upm.api.license.entity;

/**
 * Stand-in for the JIRA platform: what is wrong with a licence. The stand-in never has a licence,
 * so it names no error.
 */
public enum LicenseError {
}
