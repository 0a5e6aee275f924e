package com.torvebex.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.torvebex.sqlite.entities.AudioFiltersParameters;
import com.torvebex.stubs.HostRunner;
import com.torvebex.stubs.audio.MicrophoneFeeder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Sound recorded from the (fed) microphone through AndroidAudioRecorder and ExtAudioRecorder.
 */
@RunWith(HostRunner.class)
public class AndroidAudioRecorderTest {

	private static final int RATE = 22050;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final AtomicInteger buffers = new AtomicInteger();
	private volatile int bufferBytes;
	private File wav;
	private File raw;

	@Test
	public void recordingWithGainAndLowPassWritesWavOfTheFedSamples() throws Exception {
		AudioFiltersParameters params = new AudioFiltersParameters();
		params.setGain(5);
		params.setGainThreshold(10000);
		params.setLowPassActive(true);
		record(params);

		byte[] main = Files.readAllBytes(wav.toPath());
		byte[] rawBytes = Files.readAllBytes(raw.toPath());
		int payload = buffers.get() * bufferBytes;
		for (byte[] file : new byte[][]{main, rawBytes}) {
			ByteBuffer h = ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN);
			assertEquals(44 + payload, file.length);
			assertEquals("RIFF", new String(file, 0, 4, StandardCharsets.US_ASCII));
			assertEquals(36 + payload, h.getInt(4));
			assertEquals("WAVEfmt ", new String(file, 8, 8, StandardCharsets.US_ASCII));
			assertEquals(16, h.getInt(16));
			assertEquals(1, h.getShort(20));
			assertEquals(1, h.getShort(22));
			assertEquals(RATE, h.getInt(24));
			assertEquals(RATE * 2, h.getInt(28));
			assertEquals(2, h.getShort(32));
			assertEquals(16, h.getShort(34));
			assertEquals("data", new String(file, 36, 4, StandardCharsets.US_ASCII));
			assertEquals(payload, h.getInt(40));
		}

		// The raw file holds the microphone samples as fed, right after the period that start()
		// reads and drops.
		ByteBuffer samples = ByteBuffer.wrap(rawBytes, 44, payload).order(ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < payload / 2; i++) {
			long frame = bufferBytes / 2 + i;
			short fed = (short) Math.round(MicrophoneFeeder.AMPLITUDE * StrictMath.sin(2 * Math.PI * MicrophoneFeeder.TONE_HZ * frame / RATE));
			assertEquals("sample " + i, fed, samples.getShort());
		}

		// The main file holds the same periods after the gain and low-pass filters.
		AudioGainFilter gain = new AudioGainFilter(5, 10000);
		AudioLowPassFilter lowPass = new AudioLowPassFilter(true);
		byte[] expected = new byte[payload];
		for (int off = 0; off < payload; off += bufferBytes) {
			byte[] period = Arrays.copyOfRange(rawBytes, 44 + off, 44 + off + bufferBytes);
			lowPass.apply(gain.apply(period));
			System.arraycopy(period, 0, expected, off, bufferBytes);
		}
		assertArrayEquals(expected, Arrays.copyOfRange(main, 44, main.length));
		assertTrue(peak(expected) > 2 * MicrophoneFeeder.AMPLITUDE);
	}

	@Test
	public void streamingWithoutLoadedFiltersRecordsUnfiltered() throws Exception {
		record(null);

		byte[] main = Files.readAllBytes(wav.toPath());
		assertEquals(44 + buffers.get() * bufferBytes, main.length);
		assertArrayEquals(Files.readAllBytes(raw.toPath()), main);
	}

	/**
	 * Streams with filters (as /osc/start does), records at least three periods, then stops.
	 */
	private void record(AudioFiltersParameters params) throws Exception {
		MicrophoneFeeder.attach();
		wav = new File(tmp.getRoot(), "sound.wav");
		raw = new File(tmp.getRoot(), "sound_raw.wav");
		AndroidAudioRecorder recorder = new AndroidAudioRecorder(new RawConfig());
		if (params != null) {
			recorder.setFiltersParameters(params);
		}
		recorder.startStreaming(true);
		recorder.registerToSoundStream((data, pre, post) -> {
			bufferBytes = data.length;
			buffers.incrementAndGet();
		});
		recorder.startRecording(wav, raw);

		long deadline = System.currentTimeMillis() + 20000;
		while (buffers.get() < 3 && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// No more notifications are delivered now; let the last queued period reach the file.
		deadline = System.currentTimeMillis() + 10000;
		int seen;
		do {
			seen = buffers.get();
			Thread.sleep(300);
		} while ((seen != buffers.get() || wav.length() != 44 + (long) seen * bufferBytes)
				&& System.currentTimeMillis() < deadline);
		assertTrue(buffers.get() >= 3);

		recorder.stopRecording();
		recorder.stopStreaming();
	}

	private static int peak(byte[] pcm) {
		ByteBuffer b = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN);
		int peak = 0;
		while (b.remaining() >= 2) {
			peak = Math.max(peak, Math.abs(b.getShort()));
		}
		return peak;
	}
}
