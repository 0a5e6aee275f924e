/*
 * Filters 16-bit samples in place, writing each one back low byte first. A first running-sum stage
 * of highPassParam samples subtracts the moving average from a sample delayed by half that window,
 * which acts as a high-pass. A second running sum of lowPassParam samples smooths that result,
 * which acts as a low-pass. The output is scaled by gain1, given a sign-preserving square term,
 * scaled by the gain2Val entry and clamped to 16 bits. Both history rings keep their state between
 * buffers.
 */
package com.torvebex.audio;

import com.torvebex.common.Utils;

import java.util.Arrays;

public class AudioBeeStethoscopeFilter extends AudioFilter {

    private final int HISTORY_BUF0_LENGTH = 1024;

    private final int HISTORY_BUF1_LENGTH = 512;

    private int lowPassParam;

    private int highPassParam;

    private double gain1;

    private int gain2;

    private double[] gain2Val = {0.25, 0.675, 1.95, 4.075, 7.05, 10.875, 15.55, 21.075};

    private int[] historyBuffer0;

    private int historyIndex0;

    private int lowValue0;

    private int[] historyBuffer1;

    private int historyIndex1;

    private int lowValue1;

    public AudioBeeStethoscopeFilter(double gain1, int gain2, int lowPassParam, int highPassParam) {
        active = true;
        this.highPassParam = highPassParam;
        this.lowPassParam = lowPassParam;
        this.gain1 = gain1;
        // gain2 indexes gain2Val, so it is clamped to 0..7.
        this.gain2 = gain2 < 0 ? 0 : gain2;
        this.gain2 = this.gain2 > gain2Val.length - 1 ? gain2Val.length-1 : this.gain2;
        historyBuffer0 = new int[HISTORY_BUF0_LENGTH];
        Arrays.fill(historyBuffer0, 0);
        historyIndex0 = 0;
        lowValue0 = 0;
        historyBuffer1 = new int[HISTORY_BUF1_LENGTH];
        Arrays.fill(historyBuffer1, 0);
        historyIndex1 = 0;
        lowValue1 = 0;
    }

    @Override
    protected byte[] applyFilter(byte[] buffer) {
        short curSample;
        int sum;
        for(int i = 0; i < buffer.length-1; i+=2) {
            curSample = Utils.getShort(buffer[i],buffer[i+1]);

            sum = lowValue0 + curSample;
            // The ring lengths are powers of two, so & (length-1) wraps the index. With
            // historyIndex0 = 3 and highPassParam = 100, (3+1024-100)&1023 = 927, the slot written
            // 100 samples earlier. highPassParam must be nonzero and at most 1024.
            lowValue0 = sum - historyBuffer0[(historyIndex0 + HISTORY_BUF0_LENGTH - highPassParam)& (HISTORY_BUF0_LENGTH-1)];
            int out0lo_filtr = lowValue0/highPassParam;
            int out0hi_filtr = historyBuffer0[(historyIndex0 + HISTORY_BUF0_LENGTH - (highPassParam/2))& (HISTORY_BUF0_LENGTH-1)] - out0lo_filtr;

            historyBuffer0[(historyIndex0++)] = curSample;
            historyIndex0 &= (HISTORY_BUF0_LENGTH-1);

            sum = lowValue1 + out0hi_filtr;
            // Same running-sum method as the first stage. lowPassParam must be nonzero and at most
            // 512.
            lowValue1 = sum - historyBuffer1[(historyIndex1 + HISTORY_BUF1_LENGTH - lowPassParam)& (HISTORY_BUF1_LENGTH-1)];
            int out1hi_filtr = lowValue1;
            historyBuffer1[(historyIndex1++)] = out0hi_filtr;
            historyIndex1 &= (HISTORY_BUF1_LENGTH-1);
            double tmpVal = (out1hi_filtr*gain1/lowPassParam);
            int intVal;

            double squVal = tmpVal*tmpVal;

            if(tmpVal < 0) {
                squVal = 0.0 - squVal;
            }

            // Adds 0.0005·x·|x|. For x = 1000: 1000 + 500 = 1500, then × gain2Val[0] = 0.25 gives
            // 375.
            tmpVal += 0.0005 * squVal;
            tmpVal *= gain2Val[gain2];
            if(tmpVal > 32767.0) {
                tmpVal = 32767.0;
            }
            if(tmpVal < -32768.0) {
                tmpVal = -32768.0;
            }
            intVal = (int) tmpVal;
            curSample = (short) intVal;

            buffer[i] = (byte)(curSample);
            buffer[i + 1] = (byte)(curSample>>8);
        }
        return buffer;
    }

    public void setParams(int gain) {
        this.gain2 = gain;
    }
}
