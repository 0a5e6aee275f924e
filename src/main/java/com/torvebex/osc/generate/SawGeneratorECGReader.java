/*
 * Produces a synthetic sawtooth in place of device input, writing the same value to every channel.
 * The read methods share the field y, so the ramp continues across calls, and stop resets it to
 * zero.
 */
package com.torvebex.osc.generate;

import com.torvebex.osc.ECGCallback;
import com.torvebex.osc.ECGReader;

public class SawGeneratorECGReader  extends ECGReader{
	public static final int AVAILABLE = 1024;
	public static final int DEFAULT_CHANNELS_NUM = 3;
	
	private int amp;
	private int step;
	private boolean run;
	private int y;

	public SawGeneratorECGReader(int amp, int step) {
		this.amp = amp;
		this.step = step;
		channelsNum = DEFAULT_CHANNELS_NUM;
	}
	
	@Override
	public int available() {
		return AVAILABLE;
	}
	@Override
	public void start(ECGCallback callback) {
		run = true;
	}
	
	@Override
	public void stop(ECGCallback callback) {
		run = false;
		y = 0;
	}
	
	@Override
	public int read(int[][] buf, int offset, int length) {
		for (int i = offset; i < length; i++) {
			// amp must be nonzero or the modulo throws ArithmeticException; with amp 100 and step
			// 10, y runs 10, 20, … 100, then 100 % 100 + 10 gives 10 again.
			y = (y % amp) + step;
			for (int j = 0; j < buf.length; j++) {
				buf[j][i] = y;	
			}
		}
		return length;
	}
	
	@Override
	public boolean readVector(int[] ecgVector) {
		y = (y % amp) + step;
		for (int i = 0; i < ecgVector.length; i++) {
			ecgVector[i] = y;
		}
		return true;
	}
	
	@Override
	public boolean isStarted() {
		return run;
	}	
	@Override
	public long lastPacketReceived() {
		return System.currentTimeMillis();
	}
}
