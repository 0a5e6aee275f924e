package com.torvebex.ecgformats;

import java.io.IOException;

/**
 * Reader of ecg files
 * @see BeeFile1Reader
 */
public interface BeeFileReader 
{
	/**
	 * Read ecg vector from file. Returns false if the vector could not be read
	 * @param sampleIndex index
	 * @param ecg vector for data
	 * @return true if success
	 * @throws IOException on error
	 */
	public abstract boolean readVector(int sampleIndex, int[] ecg) throws IOException;
	
	/**
	 * Read ecg data from file 
	 * @param startSample index
	 * @param length number of samples to read
	 * @param ecgData argument
	 * @return number of samples read
	 */
	public abstract int readEcgData(int startSample, int length, final int[][] ecgData) throws IOException;
	
	/**
	 * Return channels (or leads) number
	 * @return channels number
	 */
	public abstract int getChannelsNum();
	
	/**
	 * Calculate sample number for the time in milliseconds
	 * 
	 * @param second
	 * @return sample number
	 */
	public int calcSampleNum(float second);
	
	/**
	 * Samples number in the file
	 */
	public int getSamplesNum();
	
	/**
	 * Releases the underlying file. Readers should not be used afterwards.
	 */
	public abstract void close() throws IOException;
}
