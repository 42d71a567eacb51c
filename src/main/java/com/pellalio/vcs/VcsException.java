/*
 * Checked exception for this package, with an optional message and no cause.
 */
package com.pellalio.vcs;

public class VcsException extends Exception {

    public VcsException() {
    }

    public VcsException(String msg) {
        super(msg);
    }
}
