/*
 * Holds the format, sample rate and channel count a Config reports; the no-argument form gives WAV
 * at 8000 Hz mono, while the other stores its arguments as given.
 */
package com.torvebex.audio;

public class IxratecStethoscopeConfig implements Config
{
    private int sampleRate;
    private Format format;
    private int channelsNum;

    public IxratecStethoscopeConfig()
    {
        this.format = Format.WAV;
        this.sampleRate = SRATE_8KHZ;
        this.channelsNum = 1;
    }


    public IxratecStethoscopeConfig(final Format format, final int sampleRate, final int channelsNum)
    {
        this.format = format;
        this.sampleRate = sampleRate;
        this.channelsNum = channelsNum;
    }

    @Override
    public Format getFormat() {
        return this.format;
    }

    @Override
    public int getSamplesRate() {
        return this.sampleRate;
    }

    @Override
    public int getNumberOfChannels() {
        return this.channelsNum;
    }

}
