/*
 * Holds an audio format, sample rate and channel count behind the Config getters, fixed at
 * construction since no setters exist; the no-argument constructor gives mono WAV at SRATE_22KHZ.
 */
package com.torvebex.audio;

public class RawConfig implements Config {

	@Override
	public Format getFormat() {
		return format;
	}

	@Override
	public int getSamplesRate() {
		return sampleRate;
	}

	@Override
	public int getNumberOfChannels() {
		return channelsNum;
	}
	
	
	private Format format;
	private int sampleRate;
	private int channelsNum;
	
	public RawConfig(){
		this.format = Format.WAV;
		this.sampleRate = SRATE_22KHZ;
		this.channelsNum = 1;
	}
	
	/**
	 * Stores the arguments as given, without range checks.
	 */
	public RawConfig(Format format, int sampleRate, int channelsNum){
		this.format = format;
		this.sampleRate = sampleRate;
		this.channelsNum = channelsNum;
	}
}
