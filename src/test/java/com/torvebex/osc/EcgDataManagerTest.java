package com.torvebex.osc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.torvebex.osc.dump.DumpEcgReader;
import com.torvebex.stubs.Host;
import com.torvebex.stubs.HostRunner;
import com.torvebex.utils.ApplicationUtils;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * The dump emulation over the app's HTTP API: each beat of a generated ECG is marked once and
 * gives the heart rate.
 */
@RunWith(HostRunner.class)
public class EcgDataManagerTest {

	private static final int RATE = 400; // EcgParameters without a device
	private static final int UNITS_PER_MV = 328;
	private static final int RR = 320; // samples: 800 ms, 75 bpm

	private final ObjectMapper mapper = new ObjectMapper();
	private Context context;

	@Before
	public void startApp() {
		Host.startApp();
		context = RuntimeEnvironment.getApplication();
	}

	@After
	public void stopApp() {
		Host.stopApp();
	}

	@Test
	public void dumpEmulationOfAGeneratedEcgMarksEachBeatOnceAndGivesTheHeartRate() throws Exception {
		// Each sample is three little-endian int32 values, one per lead.
		ByteBuffer dump = ByteBuffer.allocate(10 * RR * 3 * 4).order(ByteOrder.LITTLE_ENDIAN); // 10 beats, loops
		for (int n = 0; n < 10 * RR; n++) {
			for (int value : ecg(n)) {
				dump.putInt(value);
			}
		}
		File dir = new File(ApplicationUtils.getApplicationSettings(context).getEcgFilesDirectoryPath());
		dir.mkdirs();
		// The dump emulation reads this file from the ECG files directory.
		Files.write(new File(dir, DumpEcgReader.DUMP_FILE_NAME).toPath(), dump.array());

		Host.get("/osc/emulation?type=dump");
		assertEquals(RATE, mapper.readTree(Host.get("/osc/start")).get("samplingRate").getIntValue());
		Host.get("/osc/toggle_mute_qrs_beeps");
		List<Integer> beats = new ArrayList<Integer>();
		JsonNode data = null;
		int x0 = 0;
		for (int i = 0; i < 3; i++) {
			data = mapper.readTree(Host.get("/osc/read_data?rx=4&ry=10&cy=600&leadSelection=3w5l"));
			JsonNode points = data.get("series").get(0).get("points");
			assertEquals(1024, points.size()); // 250 points per second
			// 1024 points at 250 per second are 4.096 s, which is 1638.4 samples at 400 Hz.
			assertEquals(1638, data.get("raw_series").size(), 1); // from 400 samples per second
			for (JsonNode qrs : data.get("qrs")) {
				assertEquals("QRS_N", qrs.get("color").getTextValue());
				// The first beat has no previous RR to show.
				assertEquals(beats.isEmpty() ? "0 " : "800 ", qrs.get("caption").getTextValue());
				// x0 puts the beats of all three reads on one axis.
				beats.add(x0 + qrs.get("points").get(1).get(0).getIntValue());
			}
			x0 += points.size();
		}
		Host.get("/osc/stop");

		// 3 x 1024 points are 12.3 s: 15 beats, the last one perhaps not detected yet
		assertTrue(beats.toString(), beats.size() >= 14);
		for (int i = 1; i < beats.size(); i++) {
			// 800 ms at 250 points per second are 200 points.
			assertEquals(beats.toString(), 200, beats.get(i) - beats.get(i - 1), 1);
		}
		assertEquals(75, data.get("HR").get("value").getIntValue());
		assertEquals(0, data.get("HR").get("status").getIntValue()); // NORMAL
	}

	/** Leads I, II and V1 in ADC units with offsets: P, QRS and T waves, R waves at 0.4 s + k * 0.8 s. */
	private static int[] ecg(int n) {
		// Adding 10 * RR keeps the remainder non-negative, and R peaks fall at sample 160 + k *
		// RR.
		double t = ((n - 160 + 10 * RR) % RR) / (double) RATE;
		// t then lies in (-0.4, 0.4] around the nearest R peak.
		if (t > 0.4) {
			t -= 0.8;
		}
		double mv = 0.15 * wave(t, -0.16, 0.025) - 0.1 * wave(t, -0.025, 0.008) + 1.2 * wave(t, 0, 0.01)
				- 0.25 * wave(t, 0.028, 0.01) + 0.35 * wave(t, 0.3, 0.045);
		return new int[] {(int) Math.round(mv * UNITS_PER_MV) + 200, (int) Math.round(0.7 * mv * UNITS_PER_MV) - 100,
				(int) Math.round(-0.4 * mv * UNITS_PER_MV)};
	}

	/**
	 * A Gaussian of height 1 at "at" with standard deviation "width".
	 */
	private static double wave(double t, double at, double width) {
		return Math.exp(-(t - at) * (t - at) / (2 * width * width));
	}
}
