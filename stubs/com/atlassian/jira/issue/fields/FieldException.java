// Stand-in for the JIRA platform (stubs/): not part of the plugin. See README.md.
package com.atlassian.jira.issue.fields;

/**
 * Stand-in for the JIRA platform: fields could not be read.
 */
public class FieldException extends Exception {

    private static final long serialVersionUID = 1L;
}
