package com.torvebex.nativecode;

import static org.junit.Assert.assertEquals;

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
