/*
 * Holds an audio format, sample rate and channel count behind the Config getters; the no-argument
 * constructor gives mono WAV at SRATE_44KHZ, while the other stores its arguments unchecked.
 */
package com.torvebex.audio;

public class SpirometerConfig implements Config {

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
	
	public SpirometerConfig(){
		this.format = Format.WAV;
		this.sampleRate = SRATE_44KHZ;
		this.channelsNum = 1;
	}
	
	public SpirometerConfig(Format format, int sampleRate, int channelsNum){
		this.format = format;
		this.sampleRate = sampleRate;
		this.channelsNum = channelsNum;
	}
}
