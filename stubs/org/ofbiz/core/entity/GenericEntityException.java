// Stand-in for the JIRA platform (stubs/): not part of the plugin. See README.md.
package org.ofbiz.core.entity;

/**
 * Stand-in for the JIRA platform's entity engine: a database entity could not be read.
 */
public class GenericEntityException extends Exception {

    private static final long serialVersionUID = 1L;
}
