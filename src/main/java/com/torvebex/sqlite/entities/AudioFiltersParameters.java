/*
 * Per-user entity for the audio_filters_parameters table, keyed by userId and holding one float,
 * two ints and one boolean, each exposed through a plain getter and setter.
 */
package com.torvebex.sqlite.entities;

import com.torvebex.sqlite.orm.SQLiteField;
import com.torvebex.sqlite.orm.SQLiteTable;

@SQLiteTable(tableName = "audio_filters_parameters")
public class AudioFiltersParameters {

    /**
     * The key has no default and stays null until setUserId runs, while the other fields start at
     * Java's zero values: 0, 0.0f and false.
     */
    @SQLiteField(columnName = "user_id", id = true)
    private String userId;
    @SQLiteField(columnName = "gain")
    private float gain;
    @SQLiteField(columnName = "gain_threshold")
    private int gainThreshold;
    @SQLiteField(columnName = "lowpass_active")
    private boolean lowPassActive;
    /**
     * Holds an index rather than a gain value, and its setter stores any int without a range
     * check.
     */
    @SQLiteField(columnName = "bee_filter_gain_index")
    private int beeFilterGainIndex;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public float getGain() {
        return gain;
    }

    public void setGain(float gain) {
        this.gain = gain;
    }

    public int getGainThreshold() {
        return gainThreshold;
    }

    public void setGainThreshold(int gainThreshold) {
        this.gainThreshold = gainThreshold;
    }

    public boolean isLowPassActive() {
        return lowPassActive;
    }

    public void setLowPassActive(boolean lowPassActive) {
        this.lowPassActive = lowPassActive;
    }

    public int getBeeFilterGainIndex() {
        return beeFilterGainIndex;
    }

    public void setBeeFilterGainIndex(int beeFilterGainIndex) {
        this.beeFilterGainIndex = beeFilterGainIndex;
    }
}
