/*
 * Callback that receives a response body and its HTTP status code.
 */
package pl.bravilor.phonetracker.server;

public interface OnHttpGetCompletedListener {
    void OnHttpGetCompleted(String message, int httpResponseCode);
}
