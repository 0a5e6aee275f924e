/*
 * Callback that receives each captured buffer together with two volume values.
 */
package com.torvebex.audio;

public interface AudioListener {

    void onDataReady(byte[] buffer, double preFiltersVolume, double postFiltersVolume);
}
