// Stand-in for the JIRA platform (stubs/): not part of the plugin. See README.md.
package com.atlassian.sal.api.transaction;

/**
 * Stand-in for the JIRA platform: runs work in a transaction. The in-memory stand-in has no
 * database, so it runs the work and returns its result.
 */
public class TransactionTemplate {

    public <T> T execute(final TransactionCallback<T> action) {
        return action.doInTransaction();
    }
}
