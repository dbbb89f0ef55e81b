/*
 * Per-request monitor and reply slot shared by sender and reply handler.
 */
package app.deviceservice;

final class PendingRequest {
    final Object lock = new Object();
    String responseBody;

    PendingRequest() {
    }
}
