/*
 * Describes an audio stream by format, channel count and sample rate, and names common sample
 * rates in hertz.
 */
package com.torvebex.audio;

/**
 * Audio file Extended specification
 */
public interface Config
{
    Format getFormat();

    int getNumberOfChannels();

    int getSamplesRate();

    int SRATE_8KHZ = 8000;
    int SRATE_11KHZ = 11025;
    int SRATE_22KHZ = 22050;
    int SRATE_44KHZ = 44100;
}
