/*
 * Checks the native ECG analysis: the live heart rate kept over RR intervals, and resampling of a
 * signal without losing its values.
 */
package com.torvebex.nativecode;

import static org.junit.Assert.assertEquals;

import com.torvebex.osc.model.ReadSignalRequest;
import com.torvebex.stubs.HostRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The native heart rate of the live path: the mean of the recent RR intervals.
 */
@RunWith(HostRunner.class)
public class ECGAnalyzeTest {

	@Test
	public void heartRateIsTheMeanOfRecentRrIgnoringZeroAndImplausibleOnes() {
		// Traced: 0 is ignored and with no RR yet the rate is 0; 800 gives 60000 / 800 = 75; 40
		// and 0 are rejected and 75 stays; 1000 gives 60000 / 900 = 66.7, rounded to 67.
		// realTimeHrInit clears the history, so 500 alone gives 120.
		ECGAnalyze analyze = new ECGAnalyze();
		analyze.realTimeHrInit();
		assertEquals(0, analyze.realTimeHrAddRR(0));
		assertEquals(75, analyze.realTimeHrAddRR(800));
		assertEquals(75, analyze.realTimeHrAddRR(40));
		assertEquals(75, analyze.realTimeHrAddRR(0));
		assertEquals(67, analyze.realTimeHrAddRR(1000)); // 60000 / mean(800, 1000)
		analyze.realTimeHrInit();
		assertEquals(120, analyze.realTimeHrAddRR(500));
	}

	@Test
	public void upsampledSignalKeepsItsShape() {
		// A ramp from 0 to 1990 in steps of 10; the output array has room for twice the 200
		// samples plus spare.
		int[][] ramp = new int[1][200];
		for (int n = 0; n < 200; n++) {
			ramp[0][n] = 10 * n;
		}
		int[][] out = new int[1][420];
		// 200 Hz into 400 Hz, 100 units per mV both
		int length = new ECGAnalyze().processEcgSignal(ramp, out, 200, new ReadSignalRequest().withRx("2.5").withRy("10"), false, 200, 100);
		// The last resampled point stays within 10 of the ramp's last value 1990, so the end of
		// the signal is neither lost nor rescaled.
		assertEquals(1990, out[0][length - 1], 10);
	}
}
