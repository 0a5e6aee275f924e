package com.torvebex.spirometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.torvebex.stubs.HostRunner;
import com.torvebex.stubs.audio.MicrophoneFeeder;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * The Pond spirometer listening to the (fed) microphone.
 */
@RunWith(HostRunner.class)
public class PondSpirometerManagerTest {

	@Test
	public void fedToneGivesTheFlowOfItsPitch() throws Exception {
		MicrophoneFeeder.attach();
		PondSpirometerManager spirometer = new PondSpirometerManager(RuntimeEnvironment.getApplication(), null);
		assertTrue(spirometer.startSpirometer(true));

		long deadline = System.currentTimeMillis() + 20000;
		while (spirometer.available() < 4 * 512 && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		JsonNode data = new ObjectMapper().readTree(spirometer.getNextData()).get("data");
		assertTrue(spirometer.stopSpirometer());

		assertTrue(data.size() >= 4);
		double flow = (4000 - MicrophoneFeeder.TONE_HZ) * 0.00671875;
		for (JsonNode value : data) {
			assertEquals(flow, value.getDoubleValue(), 0.05);
		}
	}
}
