/*
 * Mutable holder that describes one audio file: its format, location, duration, sample rate,
 * channel count and bits per sample. It does not validate anything, so unset fields stay null or
 * zero.
 */
package com.torvebex.audio;

import java.io.File;

public class AudioFile {

    private Format format;

    private File file;

    private int duration;

    private int samplesRate;

    private int numberOfChannels;

    private int sampleSizeInBits;

    public Format getFormat() {
        return format;
    }

    public void setFormat(Format format) {
        this.format = format;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getSamplesRate() {
        return samplesRate;
    }

    public void setSamplesRate(int samplesRate) {
        this.samplesRate = samplesRate;
    }

    public int getNumberOfChannels() {
        return numberOfChannels;
    }

    public void setNumberOfChannels(int numberOfChannels) {
        this.numberOfChannels = numberOfChannels;
    }

    public int getSampleSizeInBits() {
        return sampleSizeInBits;
    }

    public void setSampleSizeInBits(int sampleSizeInBits) {
        this.sampleSizeInBits = sampleSizeInBits;
    }
}
