// Stand-in for the JIRA platform (stubs/): not part of the plugin. See README.md.
package com.atlassian.upm.api.util;

import java.util.NoSuchElementException;

/**
 * Stand-in for the JIRA platform: a value that may be missing.
 */
public final class Option<A> {

    private final A value;

    private Option(final A value) {
        this.value = value;
    }

    public static <A> Option<A> none() {
        return new Option<>(null);
    }

    public boolean isDefined() {
        return value != null;
    }

    public A get() {
        if (value == null) {
            throw new NoSuchElementException("none");
        }
        return value;
    }
}
