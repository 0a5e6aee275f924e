/*
 * Wraps the ecg-analyze native library and feeds it multichannel ECG samples one vector at a time.
 * Samples pass through up to three native stages in a fixed order: user filters, then the
 * resampler, then an optional real-time high-pass filter. Each stage is initialized lazily from
 * its first vector, and a boolean field records that, so reset() forces re-initialization on the
 * next call. processEcgVector handles one live sample and first expands its channel set.
 * processEcgSignal runs whole [channel][sample] buffers through filterSignal, resampleSignal and
 * hiPassFilterSignal, which share the same flags.
 */
package com.torvebex.nativecode;

import com.torvebex.log.AppLogger;
import com.torvebex.osc.model.QrsMeta;
import com.torvebex.osc.model.ReadSignalRequest;

public class ECGAnalyze {

    static {
        // Runs once, when the class is initialized; if the library cannot be found, an
        // UnsatisfiedLinkError is thrown and the class fails to initialize.
        System.loadLibrary("ecg-analyze");
    }
    /**
     * Entry thresholds for getHrStatus: a rate must go strictly above 110 or strictly below 50 to
     * switch into those states, while leaving them needs the off bounds below.
     */
    private static final int TACHCARDIA_ON = 110;
    private static final int BRADYCARDIA_ON = 50;

    /**
     * Exit bound paired with TACHCARDIA_ON: rates from 105 to 110 keep whatever status was passed
     * in, so the result does not flicker around a single threshold.
     */
    private int hrHighOff = 105; // Normal range ON

    /**
     * Exit bound paired with BRADYCARDIA_ON: rates from 50 to 52 keep the incoming status, and
     * only 53 up to 104 report NORMAL.
     */
    private int hrLowOff = 52; // Normal range ON

    /**
     * Set once userFiltersInit has run; processEcgVector and filterSignal both read and set it, so
     * whichever runs first fixes the filter's rate and channel count until reset() or
     * setFiltersState clears it.
     */
    private boolean userFilterInit;

    private boolean resamplingInit;

    private boolean hiPassInit;

    /**
     * Twelve rows of three weights; ecgOrtToEasi forms each of its twelve derived outputs as the
     * dot product of one row with the three input samples.
     */
    private final float matrix[][] = new float[][]{
            { 0.701f,  0.026f, -0.174f},
            {-0.763f, -0.002f,  1.098f},
            {-1.464f, -0.028f,  1.272f},
            { 0.031f, -0.012f, -0.462f},
            { 1.082f,  0.027f, -0.723f},
            {-1.114f, -0.015f,  1.185f},
            { 0.080f,  0.641f, -0.391f},
            { 1.021f,  1.229f, -1.050f},
            { 0.987f,  0.947f, -0.539f},
            { 0.841f,  0.525f,  0.004f},
            { 0.630f,  0.179f,  0.278f},
            { 0.213f, -0.043f,  0.431f},
    };

    /**
     * Clears only the Java flags, so the next sample on any path calls the native init methods
     * again, using that sample as the starting vector.
     */
    public void reset() {
        userFilterInit = false;
        resamplingInit = false;
        hiPassInit = false;
    }

    /**
     * Lets a caller mark stages as already initialized, which skips their native init, or force
     * them to initialize again on the next sample.
     */
    public void setFiltersState(boolean userFilterInit, boolean resamplingInit, boolean hiPassInit) {
        this.userFilterInit = userFilterInit;
        this.resamplingInit = resamplingInit;
        this.hiPassInit = hiPassInit;
    }

    /**
     * The first time the resampler is initialized, sr.getRx() and sr.getRy() must parse as floats,
     * since Float.parseFloat throws otherwise. The output vector is written into
     * expandedEcgVector.
     */
    public boolean processEcgVector(int[] ecgVector, int[] expandedEcgVector, ReadSignalRequest sr, boolean filterRealTime, int samplingRate, int unitsPerMv) {
        if (ecgVector.length != expandedEcgVector.length) {
            // A length mismatch selects a channel expansion: 10 derives outputs from three inputs,
            // and 15 uses the matrix for three inputs or create12Leads for eight. A 15-length
            // target with any other input count falls through to default, which logs and carries
            // on with a new three-element local buffer.
            switch (expandedEcgVector.length) {
                case 10:
                    create_limb_leads(ecgVector, expandedEcgVector);
                    break;
                case 15:
                    if (ecgVector.length == 3) {
                        ecgOrtToEasi(ecgVector, expandedEcgVector);
                        break;
                    } else if (ecgVector.length == 8) {
                        create12Leads(ecgVector, expandedEcgVector);
                        break;
                    }
                default:
                    AppLogger.e("Unsupported expanded ECG vector length " + expandedEcgVector.length);
                    expandedEcgVector = new int[3];
                    System.arraycopy(ecgVector, 0, expandedEcgVector, 0, ecgVector.length);
                    break;
            }
        } else {
            // Equal lengths pass through unchanged, channel for channel.
            System.arraycopy(ecgVector, 0, expandedEcgVector, 0, ecgVector.length);
        }

        if (!userFilterInit) {
            // The filter is configured with this call's samplingRate and channel count; later
            // calls with different values reuse the first configuration.
            userFiltersInit(samplingRate, sr.isSmooth(), sr.isBaseline(), expandedEcgVector.length, expandedEcgVector);
            userFilterInit = true;
        }

        userFiltersAddVector(expandedEcgVector);

        if (!resamplingInit) {

            // Output rate and units come from the request: rx "4" gives 1000/4 = 250, and ry "3"
            // gives (int)(1000/3) = 333, truncated.
            resamplingInit(samplingRate, 1000F / Float.parseFloat(sr.getRx()), unitsPerMv, (int) (1000F / Float.parseFloat(sr.getRy())),
                    expandedEcgVector.length, expandedEcgVector);

            resamplingInit = true;
        }

        resamplingAddVector(expandedEcgVector);

        if (filterRealTime) {

            if (!hiPassInit) {
                // The high-pass stage is always initialized with 1000, whatever samplingRate or
                // the resampled rate is.
                filterRealTimeHiPassInit(1000, expandedEcgVector.length, expandedEcgVector);
                hiPassInit = true;
            }

            filterRealTimeHiPassAddVector(expandedEcgVector);
        }

        // False means no resampled vector came out for this input; this path reads at most one per
        // sample, whereas resampleSignal loops on the same call to drain every ready vector.
        return resamplingGetVector(expandedEcgVector);
    }

    /**
     * The filter writes to a buffer of its own and the resampler reads it into resultEcgVectors,
     * so that buffer must have room for the resampled length, which can exceed inputLength.
     */
    public int processEcgSignal(int[][] ecgVectors, int[][] resultEcgVectors, int inputLength, ReadSignalRequest sr, boolean filterRealTime, int samplingRate, int unitsPerMv) {
        if (sr == null) {
            return -1;
        }
        // Temporary buffer sized by the output's channel count; filterSignal then requires
        // ecgVectors to have the same count and throws IllegalArgumentException otherwise.
        int[][] filtered = new int[resultEcgVectors.length][inputLength];
        filterSignal(ecgVectors, filtered, inputLength, sr);

        // Returns -1 without writing when rx or ry is null; the high-pass loop below then runs
        // zero times and -1 reaches the caller.
        int resampledLength = resampleSignal(filtered, resultEcgVectors, inputLength, sr, samplingRate, unitsPerMv);

        if (filterRealTime) {
            // Filters in place: each sample column is read, filtered and written back before the
            // next one, so one array can serve as both input and output.
            hiPassFilterSignal(resultEcgVectors, resultEcgVectors, resampledLength, sr);
        }
        return resampledLength;
    }

    /**
     * Compares only channel counts; row lengths are not checked, so a short row surfaces as
     * ArrayIndexOutOfBoundsException in the copy loops.
     */
    private int assertBufferLength(int[][] ecgVectors, int[][] resultEcgVectors) {
        int channelResultNum = ecgVectors.length;
        if (channelResultNum != resultEcgVectors.length) {
            throw new IllegalArgumentException("Length of input and output buffer must be the same");
        }
        return channelResultNum;
    }

    /**
     * Turns each sample column into one vector, feeds it to the resampler and drains every ready
     * output into resultEcgVectors at its own write index. The returned count can differ from
     * inputLength, and each result row must have room for it.
     */
    public int resampleSignal(int[][] ecgVectors, int[][] resultEcgVectors, int inputLength, ReadSignalRequest sr, int samplingRate, int unitsPerMv) {
        if (sr.getRx() == null || sr.getRy() == null) {
            return -1;
        }
        int resultPos = 0;

        int channelResultNum = assertBufferLength(ecgVectors, resultEcgVectors);
        int[] ecgVector = new int[channelResultNum];

        for (int sampleIndex = 0; sampleIndex < inputLength; sampleIndex++) {
            copyToEcgVector(ecgVector, ecgVectors, sampleIndex);
            if (!resamplingInit) {

                resamplingInit(samplingRate, 1000F / Float.parseFloat(sr.getRx()), unitsPerMv, (int) (1000F / Float.parseFloat(sr.getRy())),
                        channelResultNum, ecgVector);
                resamplingInit = true;
            }

            resamplingAddVector(ecgVector);

            // ecgVector is reused to receive outputs; the next iteration refills it from
            // ecgVectors before feeding the resampler again.
            while (resamplingGetVector(ecgVector)) {
                copyFromEcgVector(ecgVector, resultEcgVectors, resultPos);
                resultPos++;
            }
        }

        return resultPos;
    }

    /**
     * Outputs 0-2 copy the inputs, and outputs 3-14 apply the matrix rows, cast to int so
     * fractions truncate toward zero: inputs (100, 0, 0) give output 3 = (int)70.1 = 70.
     */
    private void ecgOrtToEasi(int[] ecgOrtVector, int[] ecgEasiVector) {
        ecgEasiVector[0] = ecgOrtVector[0];
        ecgEasiVector[1] = ecgOrtVector[1];
        ecgEasiVector[2] = ecgOrtVector[2];
        for (int i = 0; i < 12; i++) {
            ecgEasiVector[3 + i] = (int) (matrix[i][0] * ecgOrtVector[0] + matrix[i][1] * ecgOrtVector[1] + matrix[i][2] * ecgOrtVector[2]);
        }
    }

    /**
     * Indices 0-2 and 9 copy inputs, and 3-4 repeat inputs 0 and 1. Indices 5-8 combine inputs 0
     * and 1 in integer math, where division binds before subtraction and truncates toward zero:
     * with 100 and 200 they come out as 100, -150, 0 and 150.
     */
    private void create_limb_leads(int[] ecg_i_ii_v, int[] limb_leads_ecg) {
        limb_leads_ecg[0] = ecg_i_ii_v[0];
        limb_leads_ecg[1] = ecg_i_ii_v[1];
        limb_leads_ecg[2] = ecg_i_ii_v[2];
        limb_leads_ecg[3] = ecg_i_ii_v[0];
        limb_leads_ecg[4] = ecg_i_ii_v[1];
        limb_leads_ecg[5] = ecg_i_ii_v[1] - ecg_i_ii_v[0];
        limb_leads_ecg[6] = -(ecg_i_ii_v[0] + ecg_i_ii_v[1]) / 2;
        limb_leads_ecg[7] = ecg_i_ii_v[0] - ecg_i_ii_v[1] / 2;
        limb_leads_ecg[8] = ecg_i_ii_v[1] - ecg_i_ii_v[0] / 2;
        limb_leads_ecg[9] = ecg_i_ii_v[2];
    }

    /**
     * Same arithmetic as create_limb_leads for outputs 0-8, except that output 2 takes input 6.
     * Outputs 9-14 copy inputs 2-7, so input 6 lands at both 2 and 13, and ecg_ort_vector must
     * hold at least eight values.
     */
    private void create12Leads(int[] ecg_ort_vector, int[] ecg12Leads) {
        ecg12Leads[0] = ecg_ort_vector[0];
        ecg12Leads[1] = ecg_ort_vector[1];
        ecg12Leads[2] = ecg_ort_vector[6];
        ecg12Leads[3] = ecg_ort_vector[0];
        ecg12Leads[4] = ecg_ort_vector[1];
        ecg12Leads[5] = ecg_ort_vector[1] - ecg_ort_vector[0];
        ecg12Leads[6] = -(ecg_ort_vector[0] + ecg_ort_vector[1]) / 2;
        ecg12Leads[7] = ecg_ort_vector[0] - ecg_ort_vector[1] / 2;
        ecg12Leads[8] = ecg_ort_vector[1] - ecg_ort_vector[0] / 2;
        ecg12Leads[9] = ecg_ort_vector[2];
        ecg12Leads[10] = ecg_ort_vector[3];
        ecg12Leads[11] = ecg_ort_vector[4];
        ecg12Leads[12] = ecg_ort_vector[5];
        ecg12Leads[13] = ecg_ort_vector[6];
        ecg12Leads[14] = ecg_ort_vector[7];
    }

    /**
     * Reads column sampleIndex of a [channel][sample] array into ecgVector; the loop runs over
     * that array's channel count, despite its parameter name.
     */
    private void copyToEcgVector(int[] ecgVector, int[][] resultEcgVectors, int sampleIndex) {
        for (int channelIndex = 0; channelIndex < resultEcgVectors.length; channelIndex++) {
            ecgVector[channelIndex] = resultEcgVectors[channelIndex][sampleIndex];
        }
    }

    /**
     * Writes ecgVector back as column sampleIndex, so every target row must be longer than
     * sampleIndex.
     */
    private void copyFromEcgVector(int[] ecgVector, int[][] resultEcgVectors, int sampleIndex) {
        for (int channelIndex = 0; channelIndex < resultEcgVectors.length; channelIndex++) {
            resultEcgVectors[channelIndex][sampleIndex] = ecgVector[channelIndex];
        }
    }

    /**
     * Output column i is whatever ecgVector holds after userFiltersAddVector returns for input
     * column i.
     */
    public void filterSignal(int[][] ecgVectors, int[][] resultEcgVectors, int inputLength, ReadSignalRequest sr) {
        int channelResultNum = assertBufferLength(ecgVectors, resultEcgVectors);
        int[] ecgVector = new int[channelResultNum];

        for (int sampleIndex = 0; sampleIndex < inputLength; sampleIndex++) {
            copyToEcgVector(ecgVector, ecgVectors, sampleIndex);
            if (!userFilterInit) {
                // This path passes the constant 360 as the base rate, while processEcgVector
                // passes samplingRate.
                userFiltersInit(360f, sr.isSmooth(), sr.isBaseline(), channelResultNum, ecgVector);
                userFilterInit = true;
            }

            userFiltersAddVector(ecgVector);
            copyFromEcgVector(ecgVector, resultEcgVectors, sampleIndex);
        }
    }

    /**
     * Same loop as filterSignal, applied to the high-pass stage with the fixed 1000 init value
     * that processEcgVector also uses.
     */
    public void hiPassFilterSignal(int[][] ecgVectors, int[][] resultEcgVectors, int inputLength, ReadSignalRequest sr) {
        int channelResultNum = assertBufferLength(ecgVectors, resultEcgVectors);
        int[] ecgVector = new int[channelResultNum];

        for (int sampleIndex = 0; sampleIndex < inputLength; sampleIndex++) {
            copyToEcgVector(ecgVector, ecgVectors, sampleIndex);
            if (!hiPassInit) {
                filterRealTimeHiPassInit(1000, channelResultNum, ecgVector);
                hiPassInit = true;
            }

            filterRealTimeHiPassAddVector(ecgVector);
            copyFromEcgVector(ecgVector, resultEcgVectors, sampleIndex);
        }
    }

    /**
     * Returns the incoming hrStatus unchanged when hr sits between an on and an off bound. Traces:
     * 0 gives ASYSTOLE, 111 TACHCARDIA, 108 the prior status, 104 NORMAL, 52 the prior status, and
     * 49 or any negative rate BRADYCARDIA.
     */
    public QrsMeta.HrStatus getHrStatus(int hr, QrsMeta.HrStatus hrStatus) {
        if (hr == 0) {
            hrStatus = QrsMeta.HrStatus.ASYSTOLE;
        } else if (hr > TACHCARDIA_ON) {
            hrStatus = QrsMeta.HrStatus.TACHCARDIA;
        } else if (hr < BRADYCARDIA_ON) {
            hrStatus = QrsMeta.HrStatus.BRADYCARDIA;
        } else if (hr < hrHighOff && hr > hrLowOff) {
            hrStatus = QrsMeta.HrStatus.NORMAL;
        }
        return hrStatus;
    }

    /**
     * Implemented in ecg-analyze; only the signatures live here, so argument order and types must
     * match the library.
     */
    public native boolean resamplingInit(float inRate, float outRate, int inUnitsPerMv, int outUnitsPerMv, int signalsCount, int[] sampleVector);

    public native boolean resamplingInitIndexed(float inRate, float outRate, int inUnitsPerMv, int outUnitsPerMv, int signalsCount, int[] sampleVector, int index);

    public native void resamplingAddVector(int[] v);

    public native void resamplingAddVectorIndexed(int[] v, int index);

    public native boolean resamplingGetVector(int[] to);

    public native boolean resamplingGetVectorIndexed(int[] to, int index);

    public native void userFiltersAddVector(int[] v);

    public native void userFiltersInit(float samplingRate, boolean smoothFiltrationOn, boolean baseLineFiltrationOn, int leadsCount, int[] sampleVector);

    public native void realTimeHrInit();

    public native int realTimeHrAddRR(int ms);

    public native void filterRealTimeHiPassAddVector(int dataVector[]);

    public native void filterRealTimeHiPassInit(int Fs, int LeadCnt, int dataVector[]);

    public native boolean qrsDetectorAdd(int[] v);

    public native void qrsDetectorInit(int Fs, int unitsPerMv, int LeadCnt, int[] sampleVector);

    public native Qrs qrsDetectorGetLastQrs(Qrs qrs);
}
