/*
 * Keeps a whole record as one int array per channel, filled in order by addToBuffer and read back
 * either one sample across all channels or as ranges.
 */
package com.torvebex.osc;

public class InMemoryEcg {

    private int[][] ecgBuffer;
    private int offset;
    private int samplesNum;
    private int samplingRate;

    public InMemoryEcg(int samplesNum, int channelsNumber, int samplingRate) {
        ecgBuffer = new int[channelsNumber][samplesNum];
        this.samplingRate = samplingRate;
        this.samplesNum = samplesNum;
    }

    /**
     * Appends after the current offset. A length above the row size throws, and data that would
     * pass samplesNum is cut to fit, so calls after the buffer is full copy nothing.
     */
    public void addToBuffer(int[][] m, int length) {
        if (ecgBuffer[0].length < length) {
            throw new IndexOutOfBoundsException("The internal buffer length is " + ecgBuffer[0].length + " but was passed " + length);
        }

        if (length + offset > samplesNum) {
            length = samplesNum - offset;
        }
        for (int i = 0; i < ecgBuffer.length; i++) {
            System.arraycopy(m[i], 0, ecgBuffer[i], offset, length);
        }
        offset += length;
    }

    public int calcSampleNum(float second) {
        // Converts milliseconds to samples; with a rate of 500, 1000 ms gives 500.
        return (int) (samplingRate * second / 1000);
    }

    public boolean readVector(int[] ecgVector, int position) {
        if (position >= samplesNum) {
            return false;
        }
        for (int i = 0; i < ecgVector.length; i++) {
            ecgVector[i] = ecgBuffer[i][position];
        }
        return true;
    }

    /**
     * start and length are multiplied by the rate directly, so they are in seconds: at 500 Hz,
     * start 2 and length 1 read samples 1000 to 1499. Ranges past the buffer return 0.
     */
    public int read(int[][] signalM, float start, float length) {
        int m_start = (int) (samplingRate * start);
        int m_length = (int) (samplingRate * length);
        if (m_start > ecgBuffer[0].length || m_length + m_start > ecgBuffer[0].length) return 0;
        return read(signalM, m_start, m_length);
    }

    /**
     * A start past samplesNum returns 0, a range running past the end is shortened, and each
     * signalM row must hold samplesNumber values.
     */
    public int read(int[][] signalM, int samplesStart, int samplesNumber) {
        if (samplesStart <= this.samplesNum) {
            if ((samplesStart + samplesNumber) > this.samplesNum) {
                samplesNumber = this.samplesNum - samplesStart;
            }
            for (int chN = 0; chN < ecgBuffer.length; ++chN) {
                System.arraycopy(ecgBuffer[chN], samplesStart, signalM[chN], 0, samplesNumber);
            }
        } else {
            samplesNumber = 0;
        }
        return samplesNumber;
    }

    public int getSamplesNum() {
        return samplesNum;
    }
}
