package com.torvebex.audio;

/**
 * Base of the audio filters working in place on 16-bit little-endian PCM. apply runs the filter
 * only when it is active.
 */
public abstract class AudioFilter {

    protected boolean active;

    /**
     * An inactive filter returns the same array untouched; an active one may return a new array.
     */
    public byte[] apply(byte[] buffer) {
        if (active) {
            return applyFilter(buffer);
        }
        return buffer;
    }

    protected abstract byte[] applyFilter(byte[] buffer);
}
