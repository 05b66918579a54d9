/*
 * Single callback that the web-service tasks call on the main thread once an answer has been
 * stored.
 */
package net.cyriren.buddhaapp;

/**
 * Called when data from the web service has arrived
 */
public interface OnUpdateListener {
    void onUpdate();
}
