package com.atlassian.upm.api.license.entity;

/**
 * Stand-in for the JIRA platform: what is wrong with a licence. The stand-in never has a licence,
 * so it names no error.
 */
public enum LicenseError {
}
