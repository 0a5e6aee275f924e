/*
 * Streams 16-bit mono PCM read from the application's ECG reader and hands each buffer to
 * registered listeners with peak volumes measured before and after optional filtering. It can also
 * play buffers back through an AudioTrack and save them to WAV files. startStreaming moves the
 * state from STOPPED to STREAMING and submits AudioFetcher to a single daemon thread, which loops
 * while the state is STREAMING or RECORDING. startRecording opens the output files and switches to
 * RECORDING, and stopRecording patches the header sizes and returns to STREAMING. stopStreaming
 * ends any recording first and then sets STOPPED, so the loop exits.
 */
package com.torvebex.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.torvebex.application.AppController;
import com.torvebex.common.Utils;
import com.torvebex.log.AppLogger;
import com.torvebex.osc.ECGReader;
import com.torvebex.sqlite.entities.AudioFiltersParameters;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class IxratecStethoscope implements AudioRecorder {

	/**
	 * Receivers of every buffer; the same listener may be added more than once.
	 */
	private final List<AudioListener> listeners;
	/**
	 * Bytes per buffer, set to sampleRate in startStreaming; with 2 bytes per sample that is half
	 * a second of audio, e.g. 8000 bytes = 4000 samples at 8000 Hz.
	 */
	private int bufferSize;
    private ThreadFactory audioThreadFactory;
    private ExecutorService audioExecutor;
	private RandomAccessFile randomAccessWriter;
    private RandomAccessFile rawRandomAccessWriter;
    private int payloadSize;
	private int channelConfiguration;
	private int sampleRate;
	private short nChannels;
	private volatile boolean echo;
	private AudioTrack echoTrack;
	// Held while the fetcher writes to the echo track and while setEcho(false) releases it.
	private final Object echoLock = new Object();
	private AudioFetcher audioFetcher;
	
	/**
	 * One-element array that ecgReader.readVector fills; only element 0 is used as the next
	 * sample.
	 */
	private int[] sample = new int[1];
	private short bSamples = 16;
	byte samples[];
	
	private AudioBeeStethoscopeFilter stethoscopeFilter;
    private boolean allowFilters;
	/**
	 * Set false after the first echo buffer and never set back to true, so the lead-in silence is
	 * written once per instance, not once per track.
	 */
	private boolean first = true;
	private static final int VOL_AVG_COUNT = 10;
	

    private String filePath = null;
    private String rawFilePath = null;

    private volatile RecordingState recordingState = RecordingState.STOPPED;
    private boolean monoMode = false;


	
	/**
	 * The channel count is fixed at mono here; config supplies only the sample rate.
	 */
	public IxratecStethoscope(Config config)
	{
		this.sampleRate = config.getSamplesRate();
		this.channelConfiguration = AudioFormat.CHANNEL_CONFIGURATION_MONO;
		this.nChannels = 1;

        // create audio reader
		audioFetcher = new AudioFetcher();
        listeners = new ArrayList<AudioListener>();
	}

    /**
     * Daemon threads keep a running fetcher from holding the process open. A new executor is built
     * on every start because stopStreaming shuts the previous one down.
     */
    private void createAudioExecutor()
    {
        audioExecutor = Executors.newSingleThreadExecutor(
                audioThreadFactory = new ThreadFactory() {

                public Thread newThread(Runnable runnable) {
                    Thread t = new Thread(runnable);
                    t.setDaemon(true);
                    return t;
                }
            });
    }


	
	@Override
	public void startStreaming(boolean allowFilters) {

		// Only acts from STOPPED, so a repeated call while streaming does nothing.
		if(recordingState == RecordingState.STOPPED)
		{
            createAudioExecutor();

            this.allowFilters = allowFilters;
			try {
				// If startOsc fails, the state stays STOPPED and no fetcher is submitted.
				AppController.getInstance(null).startOsc(0);
			}
			catch(final Exception e2)
			{
                AppLogger.f("cant start osc", 64, true);
                return;
			}
			
			this.bufferSize = sampleRate;
			samples = new byte[bufferSize];
			// Set before submit, since the fetcher returns at once if its loop finds any other
			// state.
			recordingState = RecordingState.STREAMING;
			audioExecutor.submit(audioFetcher);
		}
		
	}

	@Override
	public void stopStreaming() {

		try {
			AppController.getInstance(null).stopOsc();
		}
		catch(final Exception e2)
		{
            AppLogger.f("cant stop osc", 64, true);
		}

		// Recording is closed first so the WAV headers get their final sizes before the state
		// leaves RECORDING.
		if (recordingState == RecordingState.RECORDING)
			stopRecording();

		// STOPPED ends the fetcher's loop at its next check; shutdownNow also interrupts the
		// worker thread.
		recordingState = RecordingState.STOPPED;
		if (audioExecutor != null)
            audioExecutor.shutdownNow();
	}

	@Override
	public boolean isStreaming() {
		return false;
	}

	@Override
	public void startRecording(File out, File rawOut) {

		// Only starts from STREAMING; in any other state no file is deleted or opened.
		if(recordingState == RecordingState.STREAMING)
		{
			String tmpFilePath = out.getAbsolutePath();

			// delete also returns false when the file does not exist, so this warning appears for
			// new paths too.
			if (!(new File(tmpFilePath)).delete())
                AppLogger.w("Unable to remove file " + tmpFilePath);

			String tmpRawFilePath = null;
			if (rawOut != null)
			    tmpRawFilePath = rawOut.getAbsolutePath();

            if (tmpRawFilePath != null && !(new File(tmpRawFilePath)).delete())
                AppLogger.w("Unable to remove file " + tmpRawFilePath);


            try {
                filePath = tmpFilePath;
                rawFilePath = tmpRawFilePath;

				// If a file cannot be opened or its header written, the error is logged and the
				// state stays STREAMING.
				randomAccessWriter = new RandomAccessFile(filePath, "rw"); // will  create/owerride the files
				writeFileHeader(randomAccessWriter);

                if (rawFilePath != null) {
                    rawRandomAccessWriter = new RandomAccessFile(rawFilePath, "rw"); // will  create/owerride the files
                    writeFileHeader(rawRandomAccessWriter);
                }
			} catch (Exception e) {
                AppLogger.f("could not write wav headers", 64, true);
                return;
            }

			payloadSize = 0;
            recordingState = RecordingState.RECORDING;
        }

	}

	/**
	 * Writes the 44-byte PCM header with placeholder sizes that closeFile patches.
	 * RandomAccessFile writes big-endian, so each multi-byte field goes through reverseBytes to
	 * land little-endian as WAV requires; the zero fields need no swap.
	 */
	private void writeFileHeader(RandomAccessFile rFile) throws IOException {
		rFile.setLength(0); // Set file length to 0, to prevent unexpected behavior in case the file already existed
		rFile.writeBytes("RIFF");
		rFile.writeInt(0); // Final file size not known yet, write 0 
		rFile.writeBytes("WAVE");
		rFile.writeBytes("fmt ");
		rFile.writeInt(Integer.reverseBytes(16)); // Sub-chunk size, 16 for PCM
		rFile.writeShort(Short.reverseBytes((short) 1)); // AudioFormat, 1 for PCM
		rFile.writeShort(Short.reverseBytes(nChannels));// Number of channels, 1 for mono, 2 for stereo
		rFile.writeInt(Integer.reverseBytes(sampleRate)); // Sample rate
		// Example: 8000 Hz, 16 bits, 1 channel gives 8000*16*1/8 = 16000 bytes per second and a
		// block align of 2.
		rFile.writeInt(Integer.reverseBytes(sampleRate*(bSamples)*nChannels/8)); // Byte rate, SampleRate*NumberOfChannels*BitsPerSample/8
		rFile.writeShort(Short.reverseBytes((short)(nChannels*(bSamples)/8))); // Block align, NumberOfChannels*BitsPerSample/8
		rFile.writeShort(Short.reverseBytes(bSamples)); // Bits per sample
		rFile.writeBytes("data");
		rFile.writeInt(0); // Data chunk size not known yet, write 0
	}

	/**
	 * Offsets 4 and 40 are the RIFF size and data size fields written above. The RIFF size counts
	 * the 36 header bytes after that field plus the data, e.g. 16000 data bytes give 16036. Both
	 * files get the same payloadSize, which counts only bytes written to the main file.
	 */
	private void closeFile(RandomAccessFile rFile) throws IOException {
		rFile.seek(4); // Write size to RIFF header
		rFile.writeInt(Integer.reverseBytes(36+payloadSize));

		rFile.seek(40); // Write size to Subchunk2Size field
		rFile.writeInt(Integer.reverseBytes(payloadSize));

		rFile.close();
	}
	
	@Override
	public void stopRecording() {

		if (recordingState == RecordingState.RECORDING) {
            try {
				// If closing the main file throws, the raw file is not closed, but the state still
				// returns to STREAMING.
				closeFile(randomAccessWriter);
                if (rawRandomAccessWriter != null)
					closeFile(rawRandomAccessWriter);
            } catch (IOException e) {
                Log.e(ExtAudioRecorder.class.getName(), "I/O exception occured while closing output file");
            }

            recordingState = RecordingState.STREAMING;
        }

	}

	@Override
	public boolean isRecording() {
		return false;
	}

	@Override
	public void playFile(File file) {

	}

	@Override
    public void playStream(InputStream in) {
	}

	@Override
	public void pausePlaying() {

	}

	@Override
    public void stopPlaying() {
	}

	@Override
	public boolean isPlaying() {
		return false;
	}
	
	@Override
	public void setEcho(boolean value)
	{

		// Has effect only while the fetcher is running; in STOPPED the call is ignored and echo
		// keeps its value.
		if(recordingState == RecordingState.STREAMING || recordingState == RecordingState.RECORDING)
		{
			if(value==true)
			{
				if(echo==false)
				{
					echo = value;
					echoTrack = prepareEchoAudioTrack();


					// Mono mode silences the left channel and leaves the right at full volume.
					if (monoMode)
					    echoTrack.setStereoVolume(0.0f, AudioTrack.getMaxVolume());


					echoTrack.play();
				}
			}
			else
			{
				// Held so the fetcher is never in the middle of a write when the track is stopped
				// and released.
				synchronized (echoLock) {
					if(echoTrack!=null)
					{
						echoTrack.stop();
						echoTrack.release();
						echoTrack=null;
					}
				}
				echo = value;

			}
		}
	}

	@Override
	public boolean isEchoEnabled() {
		return echo;
	}

	private AudioTrack prepareEchoAudioTrack()
	{
		// 16-bit streaming track with a buffer of sampleRate*2 bytes, one second of mono audio.
		return new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfiguration, AudioFormat.ENCODING_PCM_16BIT, sampleRate*2, AudioTrack.MODE_STREAM);
	}

	@Override
	public Config getConfig() {
		return null;
	}

	/**
	 * Filtering takes effect only if startStreaming was called with allowFilters true. The first
	 * call builds the filter, and later calls only update its gain index.
	 */
	@Override
	public void setFiltersParameters(AudioFiltersParameters audioFiltersParameters) {
		AppLogger.f("Set filters parameters: getBeeFilterGainIndex " + audioFiltersParameters.getBeeFilterGainIndex(), 64, false);
		if(stethoscopeFilter==null) {
			stethoscopeFilter = new AudioBeeStethoscopeFilter(1.0, audioFiltersParameters.getBeeFilterGainIndex(), 4, 400);
		}
		else
		{
			stethoscopeFilter.setParams(audioFiltersParameters.getBeeFilterGainIndex());
		}

	}

	@Override
	public void setMonoMode(boolean isMonoMode) {
		monoMode = isMonoMode;
	}

    @Override
    public void registerToSoundStream(AudioListener listener) {
       listeners.add(listener);

    }

	/**
	 * Compares by identity and removes every occurrence, so a listener registered twice is fully
	 * removed.
	 */
	@Override
	public void deregisterToSoundStream(AudioListener listener) {
		final Iterator<AudioListener> itr = listeners.iterator();
		while(itr.hasNext())
		{
			if(listener == itr.next())
				itr.remove();
		}
	}
    
    private short calculateVolume(byte buffer[])
	{
    	// Returns the peak of the running average of the absolute 16-bit sample amplitudes over
    	// a window of VOL_AVG_COUNT samples. Any other sample size gives 0.
    	if(bSamples == 16)
    	{
    		short maxVolume=0, currVolume = 0, tmp = 0;
    		int windowSum = 0;

			for (int i = 0; i < buffer.length / 2; i++) {
                tmp = Utils.getShort(buffer[i*2], buffer[i*2+1]);

                // -32768 has no positive short, so its negation wraps back to -32768 and lowers
                // the window sum.
                tmp = tmp > 0 ? tmp : (short) -tmp;
                short tmp2 = 0;
                int divCoeff = VOL_AVG_COUNT;
                if(i >= VOL_AVG_COUNT)
                {
                    tmp2  = Utils.getShort(buffer[(i - VOL_AVG_COUNT)*2], buffer[(i - VOL_AVG_COUNT)*2+1]);
                    tmp2 = tmp2 > 0 ? tmp2 : (short) -tmp2;
                }
                else
                {
                    divCoeff = i+1;
                }

                // Adds the newest amplitude and drops the one VOL_AVG_COUNT samples back; until 10
                // samples are in, the divisor is the count so far. Example: amplitudes 100 then
                // 300 give averages 100 and 200, so the peak is 200.
                windowSum += tmp - tmp2;
                currVolume = (short) (windowSum/divCoeff);

                if (currVolume > maxVolume) {
                    maxVolume = currVolume;
                }
            }
    	
			return maxVolume;
    	}
    	return 0;
	}
    /**
     * Maps a peak to 0..1 against the largest positive value: 32767 for 16-bit samples, 127
     * otherwise; a 16-bit peak of 16383 gives about 0.5.
     */
    private double scaleVolume(double volume)
    {
    	if(bSamples == 16)
    	{
			return volume/32767.0; //taking 100% as based on 16 bit vol
		}
    	return volume/127.0;
    }
    
    private void notifyListeners(byte buffer[], double preFFilterVol, double postFilterVol)
    {
    	for(AudioListener l : listeners)
    	{
    		// Each listener gets its own copy, so changes made by one listener reach neither the
    		// others nor the echo and file writes that follow.
    		l.onDataReady(buffer.clone(),preFFilterVol, postFilterVol);

    	}
    }

    private byte[] applyFilters(byte buffer[]) {

        if(stethoscopeFilter!=null) {

            stethoscopeFilter.apply(buffer);
        }


        return buffer;

    }


	private enum RecordingState {
        STREAMING,
        RECORDING,
        PAUSED,
        STOPPED,
    }


	
	//Audio processor
	class AudioFetcher implements Runnable {
		public AudioFetcher() {
		}

		public void run() {
			while (recordingState == RecordingState.STREAMING || recordingState == RecordingState.RECORDING) {

				try {
					final ECGReader ecgReader = AppController.getInstance(null).getEcgReader();
					int available = ecgReader.available();
					// Waits until the reader holds at least one value per sample of a buffer
					// (bufferSize/2 is integer division, so ceil changes nothing); otherwise it
					// loops again without sleeping.
					if (available < Math.ceil(bufferSize/2)) {
						continue;
					}

					AppLogger.f("run: bufferSize: " + bufferSize, 64, false);

					// Packs each sample as two little-endian bytes, low byte first, matching the
					// 16-bit PCM declared in the WAV header.
					for (int i = 0; i < bufferSize; i += 2) {
						ecgReader.readVector(sample);

						samples[i] = (byte) (sample[0] & 0xff);
						samples[i + 1] = (byte) ((sample[0] >> 8) & 0xff);
					}

					double preFFilterVol = scaleVolume(calculateVolume(samples));

					// The raw file gets the buffer before filtering; the main file below gets it
					// after.
					if (recordingState == RecordingState.RECORDING && rawRandomAccessWriter != null) {
						try {
							rawRandomAccessWriter.write(samples);//todo: check if to allow many attempts in case something go wrong.
						} catch (IOException e) {
							AppLogger.f("Audio recorder: Error writing raw buffer", 1, true);
						}
					}
					if (allowFilters)
						applyFilters(samples);

					double postFilterVol = scaleVolume(calculateVolume(samples));
					notifyListeners(samples, preFFilterVol, postFilterVol);


					synchronized (echoLock) {
						// Written under echoLock, so setEcho(false) can neither null nor release the track
						// mid-buffer.
						final AudioTrack track = echoTrack;
						if (track != null) {
							// Before the first real buffer, sampleRate zero bytes, half a second
							// of 16-bit mono silence, are queued once.
							if (first == true) {
								byte[] out = new byte[sampleRate];
								Arrays.fill(out, (byte) 0);
								int ret = track.write(out, 0, out.length);

								if (ret != sampleRate) {
									AppLogger.f("echo track - error ret: " + ret, 64, true);
								}

								first = false;
							}

							int ret = track.write(samples, 0, samples.length);
							if (ret != samples.length) {
								AppLogger.f("echo track - error ret: " + ret, 64, true);
							}

						}
					}

					if (recordingState == RecordingState.RECORDING) {
						try {
							randomAccessWriter.write(samples);//todo: check if to allow many attempts in case something go wrong.
							// payloadSize grows only after a successful write, so the patched
							// header matches the bytes in the main file.
							payloadSize += samples.length;
						} catch (IOException e) {
							AppLogger.f("Audio recorder: Error writing buffer", 1, true);
						}
					}
				} catch (Exception e) {
                    // Any failure in one pass is logged, and the loop goes on with the next
                    // buffer.
                    AppLogger.f("Error reading sound sample " + e.getMessage(), 64, true);
                }
            }
		}
	}


}
