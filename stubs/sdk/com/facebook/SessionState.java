// Stand-in for the Facebook SDK 3 session states (see Session).
package com.facebook;

public enum SessionState {
    /**
     * The SDK also has OPENING, OPENED_TOKEN_UPDATED, CLOSED_LOGIN_FAILED and others.
     */
    CREATED, OPENED, CLOSED;

    public boolean isOpened() { return this == OPENED; }

    public boolean isClosed() { return this == CLOSED; }
}
