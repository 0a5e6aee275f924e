/*
 * Receives the outcome of an asynchronous reader command: true on success, false on failure.
 */
package com.torvebex.osc;

public interface ECGCallback {
    public void done(boolean success);
}
