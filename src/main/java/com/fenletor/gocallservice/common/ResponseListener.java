/*
 * Outcome callback for a download run: success, failure with a message, or cancellation.
 */
package com.fenletor.gocallservice.common;

public interface ResponseListener {

    void responseSuccessfully();
    void responseFailed(String str);
    void onCancelled();

}
