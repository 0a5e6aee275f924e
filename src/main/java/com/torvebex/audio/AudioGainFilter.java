/*
 * Applies gain in place with a limiter. A sample whose magnitude exceeds threshold drops the
 * applied gain to minGain, and samples since the previous loud sample in this buffer are rewritten
 * at minGain from an untouched copy. After that, the gain climbs by recoverStep every 882 samples
 * until it reaches gain. appliedGain and sampleCount carry over between buffers.
 */
package com.torvebex.audio;

import com.torvebex.common.Utils;

import java.util.Arrays;

public class AudioGainFilter extends AudioFilter {

    private float gain = 1;

    private float recoverStep;

    private double appliedGain;

    private final float minGain = 0.1f;

    private int threshold;

    private int sampleCount;

    private final boolean historySilence = true;

    // 20ms at 44100 samples per second
    private final int gainIncrementSamplesPeriod = 882;

    public AudioGainFilter(float gain, int threshold) {
        // active is false only for a gain of 1 with threshold Short.MAX_VALUE.
        active = gain != 1 || threshold != Short.MAX_VALUE;
        this.gain = gain;
        this.threshold = threshold;
        // With gain 2.0 the step is 0.2. After a loud sample the gain rises 0.1, 0.3, ... until it
        // reaches 2.1 after ten steps, and the next sample clamps it back to 2.0.
        this.recoverStep = (float) (gain * 0.1);
        appliedGain = gain;
        sampleCount = 0;
    }

    @Override
    protected byte[] applyFilter(byte[] buffer) {
        short curSample;
        short prevSample;

        // The copy keeps the pre-gain samples that the rewrite loop below needs, because buffer is
        // overwritten as the loop moves forward.
        byte[] copy = Arrays.copyOf(buffer, buffer.length);
        int startFrom = 0;

        for(int i = 0; i < buffer.length-1; i+=2) {
            curSample = Utils.getShort(buffer[i],buffer[i+1]);

            if(appliedGain < gain ) {
                if(sampleCount == gainIncrementSamplesPeriod){
                    appliedGain = appliedGain + recoverStep;
                    sampleCount = 0;
                }
                sampleCount++;
            } else if (appliedGain > gain) {
                appliedGain = gain;
            }

            if(curSample > threshold || curSample < -threshold) {
                sampleCount = 0;
                appliedGain = minGain;

                if(historySilence) {
                    // Rewrites everything from the previous loud sample, or from the buffer start,
                    // up to the current one. This reaches back only within the current buffer.
                    for(int j = startFrom; j < i; j+=2) {
                        prevSample = Utils.getShort(copy[j],copy[j+1]);
                        applyGainAndAddToBuffer(buffer, j, prevSample, minGain);
                    }
                    startFrom = i;
                }
            }

            applyGainAndAddToBuffer(buffer, i, curSample, appliedGain);
        }

        return buffer;
    }

    private void applyGainAndAddToBuffer(byte[] buffer, int shift, short curSample, double appliedGain) {
        // Clips at both ends of the 16-bit range.
        double dblGainedSampled = curSample * appliedGain;
        short gainedSample;
        if(dblGainedSampled < Short.MAX_VALUE ) {
            gainedSample = (short) Math.max(dblGainedSampled, Short.MIN_VALUE);
        } else {
            gainedSample = Short.MAX_VALUE;
        }

        // Written back low byte first.
        buffer[shift] = (byte)(gainedSample);
        buffer[shift + 1] = (byte)(gainedSample>>8);
    }

    public float getGain() {
        return gain;
    }

    /**
     * recoverStep stays at 10% of the constructor's gain unless setRecoverStep is also called.
     */
    public void setGain(float gain) {
        this.gain = gain;
    }

    public int getThreshold() {
        return threshold;
    }

    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }

    public float getRecoverStep() {
        return recoverStep;
    }

    public void setRecoverStep(float recoverStep) {
        this.recoverStep = recoverStep;
    }

    public double getAppliedGain() {
        return appliedGain;
    }

    public void setAppliedGain(double appliedGain) {
        this.appliedGain = appliedGain;
    }
}
