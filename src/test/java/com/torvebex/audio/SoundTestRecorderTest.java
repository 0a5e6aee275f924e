package com.torvebex.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.torvebex.stubs.Host;
import com.torvebex.stubs.HostRunner;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * The sound test recorder (/sound/test/*) used on its own, with no sound streaming before it.
 */
@RunWith(HostRunner.class)
public class SoundTestRecorderTest {

	private final ByteArrayOutputStream played = new ByteArrayOutputStream();
	private final ShadowAudioTrack.OnAudioDataWrittenListener player = (track, data, format) -> {
		synchronized (played) {
			played.write(data, 0, data.length);
		}
	};

	@After
	public void stop() {
		ShadowAudioTrack.removeAudioDataListener(player);
		Host.stopApp();
	}

	@Test
	public void recordsTheMicrophoneAndPlaysTheRecordBack() throws Exception {
		Host.startApp();
		File wav = new File(Environment.getExternalStorageDirectory(), "BeeAudio/record.wav");
		assertSuccess("/sound/test/record/start");
		long deadline = System.currentTimeMillis() + 20000;
		while (wav.length() < 44 + 3 * 5512 && System.currentTimeMillis() < deadline) {
			Host.idleMainLooper();
			Thread.sleep(10);
		}
		assertSuccess("/sound/test/record/stop");
		byte[] record = Files.readAllBytes(wav.toPath());
		assertTrue(record.length >= 44 + 3 * 5512);
		assertEquals(record.length - 44, ByteBuffer.wrap(record).order(ByteOrder.LITTLE_ENDIAN).getInt(40));

		ShadowAudioTrack.addAudioDataListener(player);
		assertSuccess("/sound/test/play/start");
		byte[] samples = Arrays.copyOfRange(record, 44, record.length);
		deadline = System.currentTimeMillis() + 10000;
		while (playedBytes().length < samples.length && System.currentTimeMillis() < deadline) {
			Thread.sleep(10);
		}
		assertArrayEquals(samples, playedBytes());
	}

	private byte[] playedBytes() {
		synchronized (played) {
			return played.toByteArray();
		}
	}

	private static void assertSuccess(String path) throws Exception {
		assertEquals("success", new ObjectMapper().readTree(Host.get(path)).get("result").getTextValue());
	}
}
