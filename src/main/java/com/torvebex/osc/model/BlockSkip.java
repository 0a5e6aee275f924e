/*
 * Immutable record of a jump between sample blocks, holding the previous block's start sample and
 * sample count next to the new block's start sample.
 */
package com.torvebex.osc.model;

public class BlockSkip {

	/**
	 * All three values are final and come only from the constructor, in the order previous start,
	 * previous count, new start.
	 */
	private final int previousStartSampleNumber;
	private final int previousSamplesInBlock;
	private final int startSampleNumber;

	public BlockSkip(int previousStartSampleNumber, int previousSamplesInBlock, int startSampleNumber) {
		this.previousStartSampleNumber = previousStartSampleNumber;
		this.previousSamplesInBlock = previousSamplesInBlock;
		this.startSampleNumber = startSampleNumber;
	}
	public int getPreviousStartSampleNumber() {
		return previousStartSampleNumber;
	}
	public int getPreviousSamplesInBlock() {
		return previousSamplesInBlock;
	}
	public int getStartSampleNumber() {
		return startSampleNumber;
	}
}
