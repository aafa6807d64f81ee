/*
 * Callback that IdleTimer invokes on the main thread when its idle countdown expires.
 */
package com.fenletor.gocallservice.common;

public interface IdleTimerCallbackListener {
    void idleTimeoutOccurred();
}
