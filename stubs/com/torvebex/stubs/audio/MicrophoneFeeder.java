/*
 * Stand-in for the phone's microphone (and for the speaker's media info of the raw "pitch" tone).
 * Under Robolectric an AudioRecord reads silence and never raises its periodic position
 * notifications, which only native code sends. The feeder answers every read of every AudioRecord
 * with one continuous sine tone (TONE_HZ, AMPLITUDE, 16-bit PCM, every channel alike), and
 * while a record is recording it raises NATIVE_EVENT_NEW_POS through AudioRecord's own
 * postEventFromNative at the pace real audio would arrive: one notification per period, the period
 * being the size of the app's reads. A new notification waits until the app has read after the
 * previous one. Notifications go to the record's handler (the main looper for the app), so they
 * are delivered when that looper is idled.
 */
package com.torvebex.stubs.audio;

import android.media.AudioRecord;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class MicrophoneFeeder {

	public static final int TONE_HZ = 500;
	public static final int AMPLITUDE = 4000;

	/** AudioRecord.NATIVE_EVENT_NEW_POS */
	private static final int NATIVE_EVENT_NEW_POS = 3;

	private static final Map<AudioRecord, Tone> tones = Collections.synchronizedMap(new WeakHashMap<AudioRecord, Tone>());
	private static Thread notifier;

	private MicrophoneFeeder() {
	}

	public static synchronized void attach() {
		ShadowAudioRecord.setSourceProvider(MicrophoneFeeder::toneFor);
		String pitch = "android.resource://" + RuntimeEnvironment.getApplication().getPackageName() + "/" + com.torvebex.R.raw.pitch;
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(pitch), new ShadowMediaPlayer.MediaInfo());
		if (notifier == null || !notifier.isAlive()) {
			notifier = new Thread(MicrophoneFeeder::raiseNotifications, "microphone-feeder");
			notifier.setDaemon(true);
			notifier.start();
		}
	}

	private static Tone toneFor(AudioRecord record) {
		synchronized (tones) {
			Tone tone = tones.get(record);
			if (tone == null) {
				tone = new Tone(record);
				tones.put(record, tone);
			}
			return tone;
		}
	}

	private static void raiseNotifications() {
		Method post;
		try {
			post = AudioRecord.class.getDeclaredMethod("postEventFromNative",
					Object.class, int.class, int.class, int.class, Object.class);
			post.setAccessible(true);
		} catch (NoSuchMethodException e) {
			throw new IllegalStateException(e);
		}
		while (true) {
			List<Tone> current;
			synchronized (tones) {
				current = new ArrayList<Tone>(tones.values());
			}
			for (Tone tone : current) {
				AudioRecord record = tone.record.get();
				try {
					if (record != null && tone.due(record)) {
						post.invoke(null, tone.record, NATIVE_EVENT_NEW_POS, 0, 0, null);
					}
				} catch (ReflectiveOperationException | RuntimeException e) {
					System.err.println("microphone feeder: " + e);
				}
			}
			try {
				// The app's notifications are checked every 5 ms, so one can come up to 5 ms after
				// its period ends, unlike on a phone, where native code raises them.
				Thread.sleep(5);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/**
	 * 16-bit samples of one AudioRecord, with the notification pacing.
	 */
	private static final class Tone implements ShadowAudioRecord.AudioRecordSource {
		final WeakReference<AudioRecord> record;
		private final int sampleRate;
		private final int channels;
		private long frame;
		private long periodNanos;
		private long nextDue;
		private boolean notified;

		Tone(AudioRecord record) {
			this.record = new WeakReference<AudioRecord>(record);
			sampleRate = record.getSampleRate();
			channels = record.getChannelCount();
		}

		@Override
		public synchronized int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
			int frames = size / (2 * channels);
			int pos = offset;
			for (int f = 0; f < frames; f++) {
				short sample = (short) Math.round(AMPLITUDE * StrictMath.sin(2 * Math.PI * TONE_HZ * (frame++) / sampleRate));
				for (int c = 0; c < channels; c++) {
					buffer[pos++] = (byte) sample;
					buffer[pos++] = (byte) (sample >> 8);
				}
			}
			long period = frames * 1_000_000_000L / sampleRate;
			if (periodNanos == 0) {
				nextDue = System.nanoTime() + period;
			}
			periodNanos = period;
			notified = false;
			return pos - offset;
		}

		/**
		 * True when a notification is to be raised now; it then counts as raised.
		 */
		synchronized boolean due(AudioRecord record) {
			long now = System.nanoTime();
			if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING
					|| periodNanos == 0 || notified || now < nextDue) {
				return false;
			}
			notified = true;
			nextDue = Math.max(nextDue, now - periodNanos) + periodNanos;
			return true;
		}
	}
}
