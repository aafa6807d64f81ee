/*
 * Callback that IdleTimer implements to restart its running countdown when the user interacts.
 */
package com.fenletor.gocallservice.common;

public interface ActiveActivityUserInteractionCallbackListener {
    void activeActivityUserInteractionOccurred();
}
