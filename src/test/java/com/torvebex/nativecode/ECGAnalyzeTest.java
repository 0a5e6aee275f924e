package com.torvebex.nativecode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torvebex.osc.model.ReadSignalRequest;
import com.torvebex.stubs.HostRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The native library as EcgDataManager calls it on the live path.
 */
@RunWith(HostRunner.class)
public class ECGAnalyzeTest {

	private static final int RATE = 400;
	private static final int UNITS_PER_MV = 328;

	@Test
	public void resamplingFrom400HzToA250PointScreenKeepsTheTimeAndScalesToPixels() {
		ECGAnalyze analyze = new ECGAnalyze();
		// rx 4 ms per point is 250 points per second, ry 10 uV per pixel is 100 pixels per mV
		ReadSignalRequest screen = new ReadSignalRequest().withRx("4").withRy("10");
		int[] expanded = new int[10];
		int points = 0;
		int max = Integer.MIN_VALUE;
		for (int n = 0; n < 2 * RATE; n++) {
			int lead1 = (int) Math.round(UNITS_PER_MV * Math.sin(2 * Math.PI * 5 * n / RATE)); // 1 mV, 5 Hz
			if (analyze.processEcgVector(new int[] {lead1, 2 * lead1, 0}, expanded, screen, true, RATE, UNITS_PER_MV)) {
				points++;
				max = Math.max(max, expanded[0]);
				assertEquals(expanded[1] - expanded[0], expanded[5], 1); // lead III = II - I
			}
		}
		assertEquals(500, points);
		assertEquals(100, max, 2);
	}

	@Test
	public void userFiltersRemoveTheBaselineOrSmoothOnlyWhenAsked() {
		ECGAnalyze analyze = new ECGAnalyze();
		int[] offset = {1000, -500, 0};
		analyze.userFiltersInit(RATE, false, false, 3, offset.clone());
		int[] v = offset.clone();
		analyze.userFiltersAddVector(v);
		assertEquals(1000, v[0]);

		analyze.userFiltersInit(RATE, false, true, 3, offset.clone());
		for (int n = 0; n < 4 * RATE; n++) {
			v = new int[] {1000 + n / 2, -500, 0}; // a drifting and a shifted lead
			analyze.userFiltersAddVector(v);
		}
		assertEquals(0, v[0], 2);
		assertEquals(0, v[1], 2);

		analyze.userFiltersInit(RATE, true, false, 3, offset.clone());
		int ripple = 0;
		for (int n = 0; n < RATE; n++) {
			v = new int[] {1000 + (n % 2 == 0 ? 100 : -100), -500, 0}; // 200 Hz noise on lead I
			analyze.userFiltersAddVector(v);
			ripple = n > 40 ? Math.max(ripple, Math.abs(v[0] - 1000)) : 0;
		}
		assertTrue("ripple " + ripple, ripple < 5);
	}

	@Test
	public void heartRateIsTheMeanOfRecentRrIgnoringZeroAndImplausibleOnes() {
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
}
