// Stand-in for the Facebook SDK (Facebook can't be reached here): the states a Session can be in.
package com.facebook;

/**
 * Three states only; the SDK has more.
 */
public enum SessionState {
    CREATED,
    OPENED,
    CLOSED;

    public boolean isOpened() {
        return this == OPENED;
    }

    public boolean isClosed() {
        return this == CLOSED;
    }
}
