/*
 * Estimates airflow from the pitch of a recorded tone. Audio bytes from the recorder's listener
 * become 16-bit samples in a 12-second ring buffer; getFlowArray moves them 512 at a time into a
 * 1536-sample sliding window and maps the frequency found there to flow. startSpirometer must run
 * before data arrives; after stopSpirometer, available reports zero. The optional pitch sound uses
 * one MediaPlayer shared by all instances.
 */
package com.torvebex.spirometer;

import android.content.Context;
import android.media.MediaPlayer;

import com.torvebex.R;
import com.torvebex.application.AppController;
import com.torvebex.audio.AudioFactory;
import com.torvebex.audio.AudioListener;
import com.torvebex.audio.AudioRecorder;
import com.torvebex.audio.SpirometerConfig;
import com.torvebex.common.RingBuffer;

import java.util.Arrays;

public class PondSpirometerManager extends SpirometerManager {

	private static final boolean DEBUG = false;
	private static final int SAMPLE_RATE = 44100;
	private static final int ZERO_PITCH = 4000;
	private static final int WINDOW_SIZE = 1536;
	// Buffer for 12 seconds
	private static final int BUFFER_SIZE = 12 * SAMPLE_RATE;
	private static final int WINDOW_SLIDE = 512;
	private static final double FLOW_MULTIPLIER = 0.00671875;
	private AudioListener spirometerListener;
	private AudioRecorder spirometerRecorder;
	private short[] window = new short[WINDOW_SIZE];
	private static MediaPlayer mediaPlayer = null;
	private RingBuffer buf;


	public PondSpirometerManager(Context context, AppController controller) {
		super(context, controller);
		spirometerRecorder = AudioFactory.createRecorder(new SpirometerConfig());
	}

	@Override
	public boolean startSpirometer(boolean needPitch) {
		if (needPitch)
			startPitch();
		// The buffer exists before the listener is registered, so the first callback has somewhere
		// to write.
		buf = new RingBuffer(BUFFER_SIZE);
		spirometerRecorder.startStreaming(DEBUG);
		initWindow();
		spirometerListener = new AudioListener() {

			@Override
			public void onDataReady(byte[] buffer, double preFiltersVolume,
					double postFiltersVolume) {
				onAudioStreamDataReady(buffer);
			}
		};
		spirometerRecorder.registerToSoundStream(spirometerListener);
		return true;
	}

	private void initWindow() {
		// After a start, the first two results are computed partly over zeros.
		Arrays.fill(window, (short) 0);
	}

	@Override
	public boolean stopSpirometer() {
		spirometerRecorder.deregisterToSoundStream(spirometerListener);
		spirometerRecorder.stopStreaming();
		stopPitch();
		buf.clear();
		buf = null;
		return true;
	}

	public void onAudioStreamDataReady(byte[] buffer) {
		// Bytes are taken in pairs, low byte first; a trailing odd byte is dropped.
		for (int i = 0; i < buffer.length - 1; i += 2) {
			short curSample = getShort(buffer[i], buffer[i + 1]);
			buf.put(curSample);
		}
	}
	
	public int available() {
		int available = 0;
		if (buf != null)
			available = buf.available();
		return available;
	}
	
	
	private double calculateFlow(short[] args, int offset, int end) {
		int period = 10000;
		int sampleCounter = 0;
		int first = offset;
		int last = offset;
		boolean shouldRead = false;
		// Counts rising crossings, a non-negative sample after a negative one, noting the first
		// and last.
		for (int i = offset; i < end; i++) {
			if (args[i] >= 0 && shouldRead) {
				if (sampleCounter == 0) {
					first = i;
				}
				sampleCounter++;
				last = i;
				shouldRead = false;
			}
			if (args[i] < 0) {
				shouldRead = true;
			}
		}
		// Crossings every 14 samples give 44100 / 14 = 3150 and flow (4000 - 3150) * 0.00671875 =
		// 5.71; with fewer than two crossings the value stays 10000, giving -40.3125.
		if (first != last) {
			period = SAMPLE_RATE * (sampleCounter - 1) / (last - first);
		}
		return (ZERO_PITCH - period) * FLOW_MULTIPLIER;
	}
	
	@Override
	protected double[] getFlowArray() {
		int available = available();
		// Only whole slides are used; leftover samples stay in the ring buffer for the next call.
		int count = available / WINDOW_SLIDE;
		double[] result = new double[count];
		short[] tmp = new short[WINDOW_SLIDE];
		for (int j = 0; j < count; j++) {
			buf.get(tmp, WINDOW_SLIDE);
			
			// New samples fill the last 512 slots behind the older 1024, then the window shifts
			// left by one slide.
			for (int i = WINDOW_SIZE - WINDOW_SLIDE; i < WINDOW_SIZE; i++) {
				window[i] = tmp[i - (WINDOW_SIZE - WINDOW_SLIDE)]; 
			}
			result[j] = calculateFlow(window, 0, WINDOW_SIZE);
			
			for (int i = WINDOW_SLIDE; i < WINDOW_SIZE; i++) {
				window[i - WINDOW_SLIDE] = window[i]; 
			}
		}
		return result;
	}
	
	private void startPitch() {
		if (mediaPlayer == null)
			mediaPlayer = MediaPlayer.create(context, R.raw.pitch);
		mediaPlayer.start();
	}
	
	/**
	 * Nulling the shared player makes the next startPitch create a new one.
	 */
	private void stopPitch() {
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer = null;
		}
	}
	
}
