/*
 * Uses the /sound/test endpoints with no sound streaming started before them. The first test
 * records the microphone into BeeAudio/record.wav in external storage, then plays it back and
 * compares the played bytes with the file's sample data. The second writes an 8-bit WAV itself and
 * checks that playback uses 8-bit encoding. AudioTrack output is captured through ShadowAudioTrack
 * listeners, which are removed again after each test.
 */
package com.torvebex.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioFormat;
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
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The sound test recorder (/sound/test/*) used on its own, with no sound streaming before it.
 */
@RunWith(HostRunner.class)
public class SoundTestRecorderTest {

	private final ByteArrayOutputStream played = new ByteArrayOutputStream();
	/**
	 * A blocking queue lets the test wait, with a timeout, for the encoding of the first write.
	 */
	private final BlockingQueue<Integer> encodings = new LinkedBlockingQueue<Integer>();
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
		// Waits up to 20 s for the header plus 3 * 5512 data bytes.
		while (wav.length() < 44 + 3 * 5512 && System.currentTimeMillis() < deadline) {
			Host.idleMainLooper();
			Thread.sleep(10);
		}
		assertSuccess("/sound/test/record/stop");
		byte[] record = Files.readAllBytes(wav.toPath());
		assertTrue(record.length >= 44 + 3 * 5512);
		// After the stop, the data size at offset 40 must equal the bytes after the header.
		assertEquals(record.length - 44, ByteBuffer.wrap(record).order(ByteOrder.LITTLE_ENDIAN).getInt(40));

		ShadowAudioTrack.addAudioDataListener(player);
		// a pause with nothing playing leaves the next play to play
		assertSuccess("/sound/test/play/pause");
		assertSuccess("/sound/test/play/start");
		byte[] samples = Arrays.copyOfRange(record, 44, record.length);
		deadline = System.currentTimeMillis() + 10000;
		while (playedBytes().length < samples.length && System.currentTimeMillis() < deadline) {
			Thread.sleep(10);
		}
		// The played bytes must be the sample data alone, without the header.
		assertArrayEquals(samples, playedBytes());
	}

	@Test
	public void playsAn8BitRecordAs8BitAudio() throws Exception {
		Host.startApp();
		File wav = new File(Environment.getExternalStorageDirectory(), "BeeAudio/record.wav");
		wav.getParentFile().mkdirs();
		// 8-bit mono at 8000 Hz: the byte rate is 8000 and the block align is 1, with 800 zero
		// samples.
		ByteBuffer h = ByteBuffer.allocate(44 + 800).order(ByteOrder.LITTLE_ENDIAN);
		h.put("RIFF".getBytes()).putInt(36 + 800).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
				.putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
				.put("data".getBytes()).putInt(800);
		Files.write(wav.toPath(), h.array());
		ShadowAudioTrack.OnAudioDataWrittenListener encoding = (track, data, format) -> encodings.add(format.getEncoding());
		ShadowAudioTrack.addAudioDataListener(encoding);
		try {
			assertSuccess("/sound/test/play/start");
			// poll returns null if nothing plays within 10 s, which fails the comparison.
			assertEquals(Integer.valueOf(AudioFormat.ENCODING_PCM_8BIT), encodings.poll(10, TimeUnit.SECONDS));
		} finally {
			ShadowAudioTrack.removeAudioDataListener(encoding);
		}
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
