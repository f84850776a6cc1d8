// Stand-in for the JIRA platform (stubs/): not part of the plugin. See README.md.
package com.atlassian.sal.api.transaction;

/**
 * Stand-in for the JIRA platform: work to run in a transaction.
 */
public interface TransactionCallback<T> {

    T doInTransaction();
}
