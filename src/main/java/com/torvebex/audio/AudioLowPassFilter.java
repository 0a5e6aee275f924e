/*
 * Smooths 16-bit samples in place with a moving average over the last 22 samples. The ring buffer
 * and running sum carry over between buffers. Starting from zeros with a constant input of 220,
 * the first output is 220/22 = 10, and the output reaches 220 after 22 samples.
 */
package com.torvebex.audio;

import com.torvebex.common.Utils;

import java.util.Arrays;

public class AudioLowPassFilter extends AudioFilter {

    private short[] filterBuffer;

    private int curStep;

    private int sum;

    private final int windowSize = 22;

    public AudioLowPassFilter(boolean active) {
        this.active = active;
        filterBuffer = new short[windowSize];
        Arrays.fill(filterBuffer, (short) 0);
        curStep = 0;
        sum = 0;
    }

    @Override
    protected byte[] applyFilter(byte[] buffer) {
        short curSample;
        for(int i = 0; i < buffer.length-1; i+=2) {
            curSample = Utils.getShort(buffer[i],buffer[i+1]);

            // The oldest sample leaves the running sum as the new one enters, so each sample costs
            // O(1). At most 22 × 32768 fits easily in an int.
            sum -= filterBuffer[curStep];
            filterBuffer[curStep] = curSample;
            sum += curSample;

            curStep = (curStep + 1) % windowSize;

            curSample = (short) (sum / windowSize);

            buffer[i] = (byte)(curSample);
            buffer[i + 1] = (byte)(curSample>>8);
        }
        return buffer;
    }

    public int getWindowSize() {
        return windowSize;
    }
}
