// Stand-in for the JIRA platform (stubs/): not part of the plugin. See README.md.
package com.atlassian.jira.bc;

/**
 * Stand-in for the JIRA platform: an entity was not found.
 */
public class EntityNotFoundException extends Exception {

    private static final long serialVersionUID = 1L;
}
