/*
 * Mutable holder for the measurements of one detected beat; ECGAnalyze.qrsDetectorGetLastQrs takes
 * one and returns one. It carries a sample position, RR values, interval durations, wave
 * amplitudes, three-element ST arrays and a rhythmType built from bit flags. Every field is
 * reached through a plain getter and setter that neither checks nor converts the value.
 */
package com.torvebex.nativecode;

public class Qrs {
    public static final int QRS_DURATION_THRESHOLD = 40;
    /**
     * The rhythm flags are distinct powers of two (1, 2, 4, 8, 16, 32), so several can be combined
     * in rhythmType: 2 | 8 = 10 carries both TACHYCARDIA and ARHYTHMIA, and (rhythmType &
     * RHYTHM_TYPE_ARHYTHMIA) != 0 tests for one.
     */
    public static final int RHYTHM_TYPE_SHORT = 1;
    public static final int RHYTHM_TYPE_TACHYCARDIA = 2;
    public static final int RHYTHM_TYPE_BRADYCARDIA = 4;
    public static final int RHYTHM_TYPE_ARHYTHMIA = 8;
    public static final int RHYTHM_TYPE_REGID = 0x10;
    public static final int RHYTHM_TYPE_WIDTH = 0x20;

    /**
     * Scalar fields start at 0, so a fresh Qrs reports zero for every measurement until something
     * sets it.
     */
    private int samplePosition;
    private int nextRrValue;
    private int pWaveDuration;
    private int rrValue;
    private int qrsDuration;
    private int qDuration;
    private int pqDuration;
    private int qtDuration;
    private int pWavePositiveAmplitude;
    private int pWaveNegativeAmplitude;
    private int qPeakAmplitude;
    private int sPeakAmplitude;
    private int rPeakAmplitude;
    private int tWavePositiveAmplitude;
    private int tWaveNegativeAmplitude;
    /**
     * Holds an OR of the RHYTHM_TYPE_* flags; 0 means no flag is set.
     */
    private int rhythmType;
    /**
     * Each ST array starts as three zeros, but a setter can replace it with an array of any
     * length, or with null.
     */
    private int[] stLevelBaseValue = new int[3];
    private int[] stAbsValue = new int[3];
    private int[] stDelta = new int[3];
    private int tempHR;
    private int artifactBitMask;
    private int empty7;
    private int userDefinedQrsType;
    private int empty8;
    private int templateType;
    private int templateNum;

    public int getSamplePosition() {
        return samplePosition;
    }

    /**
     * Setters store any int as given, negatives included, and no setter changes another field.
     */
    public void setSamplePosition(int samplePosition) {
        this.samplePosition = samplePosition;
    }

    public int getRrValue() {
        return rrValue;
    }

    public void setRrValue(int rrValue) {
        this.rrValue = rrValue;
    }

    public int getPWaveDuration() {
        return pWaveDuration;
    }

    public void setPWaveDuration(int pWaveDuration) {
        this.pWaveDuration = pWaveDuration;
    }

    public int getQrsDuration() {
        return qrsDuration;
    }

    public void setQrsDuration(int qrsDuration) {
        this.qrsDuration = qrsDuration;
    }

    public int getQDuration() {
        return qDuration;
    }

    public void setQDuration(int qDuration) {
        this.qDuration = qDuration;
    }

    public int getQtDuration() {
        return qtDuration;
    }

    public void setQtDuration(int qtDuration) {
        this.qtDuration = qtDuration;
    }

    public int getPWavePositiveAmplitude() {
        return pWavePositiveAmplitude;
    }

    public void setPWavePositiveAmplitude(int pWavePositiveAmplitude) {
        this.pWavePositiveAmplitude = pWavePositiveAmplitude;
    }

    public int getPWaveNegativeAmplitude() {
        return pWaveNegativeAmplitude;
    }

    public void setPWaveNegativeAmplitude(int pWaveNegativeAmplitude) {
        this.pWaveNegativeAmplitude = pWaveNegativeAmplitude;
    }

    public int getQPeakAmplitude() {
        return qPeakAmplitude;
    }

    public void setQPeakAmplitude(int qPeakAmplitude) {
        this.qPeakAmplitude = qPeakAmplitude;
    }

    public int getRPeakAmplitude() {
        return rPeakAmplitude;
    }

    public void setRPeakAmplitude(int rPeakAmplitude) {
        this.rPeakAmplitude = rPeakAmplitude;
    }

    public int getSPeakAmplitude() {
        return sPeakAmplitude;
    }

    public void setSPeakAmplitude(int sPeakAmplitude) {
        this.sPeakAmplitude = sPeakAmplitude;
    }

    public int getTWavePositiveAmplitude() {
        return tWavePositiveAmplitude;
    }

    public void setTWavePositiveAmplitude(int tWavePositiveAmplitude) {
        this.tWavePositiveAmplitude = tWavePositiveAmplitude;
    }

    public int getTWaveNegativeAmplitude() {
        return tWaveNegativeAmplitude;
    }

    public void setTWaveNegativeAmplitude(int tWaveNegativeAmplitude) {
        this.tWaveNegativeAmplitude = tWaveNegativeAmplitude;
    }

    public int getRhythmType() {
        return rhythmType;
    }

    public void setRhythmType(int rhythmType) {
        this.rhythmType = rhythmType;
    }

    /**
     * Returns the live array rather than a copy, so a caller's writes change this Qrs.
     */
    public int[] getStLevelBaseValue() {
        return stLevelBaseValue;
    }

    /**
     * Keeps the caller's array reference, so later changes to that array show up here.
     */
    public void setStLevelBaseValue(int[] stLevelBaseValue) {
        this.stLevelBaseValue = stLevelBaseValue;
    }

    /**
     * The same sharing rules apply to this array and to stDelta.
     */
    public int[] getStAbsValue() {
        return stAbsValue;
    }

    public void setStAbsValue(int[] stAbsValue) {
        this.stAbsValue = stAbsValue;
    }

    public int[] getStDelta() {
        return stDelta;
    }

    public void setStDelta(int[] stDelta) {
        this.stDelta = stDelta;
    }

    public int getNextRrValue() {
        return nextRrValue;
    }

    public void setNextRrValue(int nextRrValue) {
        this.nextRrValue = nextRrValue;
    }

    /**
     * tempHR is stored independently of rhythmType, so setting one never updates the other.
     */
    public int getTempHR() {
        return tempHR;
    }

    public void setTempHR(int tempHR) {
        this.tempHR = tempHR;
    }

    public int getArtifactBitMask() {
        return artifactBitMask;
    }

    public void setArtifactBitMask(int artifactBitMask) {
        this.artifactBitMask = artifactBitMask;
    }

    public int getUserDefinedQrsType() {
        return userDefinedQrsType;
    }

    public void setUserDefinedQrsType(int userDefinedQrsType) {
        this.userDefinedQrsType = userDefinedQrsType;
    }

    public int getEmpty7() {
        return empty7;
    }

    public void setEmpty7(int empty7) {
        this.empty7 = empty7;
    }

    public int getEmpty8() {
        return empty8;
    }

    public void setEmpty8(int empty8) {
        this.empty8 = empty8;
    }

    public int getPqDuration() {
        return pqDuration;
    }

    public void setPqDuration(int pqDuration) {
        this.pqDuration = pqDuration;
    }

    public int getTemplateType() {
        return templateType;
    }

    public void setTemplateType(int templateType) {
        this.templateType = templateType;
    }
    public int getTemplateNum() {
        return templateNum;
    }

    public void setTemplateNum(int templateNum) {
        this.templateNum = templateNum;
    }

}
