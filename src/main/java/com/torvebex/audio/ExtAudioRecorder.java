package com.torvebex.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.torvebex.common.Utils;
import com.torvebex.log.AppLogger;
import com.torvebex.sqlite.entities.AudioFiltersParameters;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;

/**
 * Wraps AudioRecord and writes captured PCM to WAV files. start() begins capturing (CAPTURING).
 * startRecording() opens files (RECORDING), stopRecording() closes them and returns to CAPTURING,
 * and stop() ends it all (STOPPED). Audio is read and processed on one daemon worker thread.
 */
public class ExtAudioRecorder {

    /**
     * Milliseconds of audio per position notification. At 44100 Hz this gives framePeriod = 44100
     * * 120 / 1000 = 5292 frames.
     */
    private static final int TIMER_INTERVAL = 120;

    /**
     * Tried in this order by getInstance, so the highest rate the device accepts wins.
     */
    public static final int[] SAMPLE_RATES = new int[]{44100, 22050, 11025, 8000};
    private AudioRecord audioRecorder = null;
    private int cAmplitude = 0;
    private int payloadSize;
    private int bufferSize;
    private int framePeriod;
    private byte[] buffer;
    private short nChannels;
    private int sRate;
    private short bSamples;
    private int aSource;
    private int aFormat;
    private String filePath = null;
    private String rawFilePath = null;
    private RandomAccessFile randomAccessWriter;
    private RandomAccessFile rawRandomAccessWriter;
    private State state;
    private ExecutorService threadQueue;
    private AudioGainFilter gainFilter;
    private AudioLowPassFilter lowPassFilter;
    private boolean filtersActive;

    private AudioRecord.OnRecordPositionUpdateListener updateListener = new AudioRecord.OnRecordPositionUpdateListener() {
        //periodic updates on the progress of the record head
        @Override
        public void onPeriodicNotification(AudioRecord recorder) {
            // Each notification queues one task that reads a period into the shared buffer. The
            // executor has a single thread, so tasks never overlap on that buffer and are handled
            // in arrival order.
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    // Holds the recorder's lock, so the files are never closed or switched and
                    // the listeners never change in the middle of a buffer.
                    synchronized (ExtAudioRecorder.this) {
                        double preFiltersVolume;
                        double postFiltersVolume;
                        audioRecorder.read(buffer, 0, buffer.length); //fill buffer with available audio
                        preFiltersVolume = scaleVolume(calculateVolume(buffer));

                        // The raw file gets the audio before applyFilters, so this write must stay
                        // ahead of it.
                        if (state == State.RECORDING && rawRandomAccessWriter != null) {
                            try {
                                rawRandomAccessWriter.write(buffer); // write buffer to raw file
                            } catch (IOException e) {
                                AppLogger.f("Audio recorder: Error writing raw buffer", 1, true);
                            }
                        }

                        // Filters modify the buffer in place, so the main file, listeners and
                        // amplitude all see filtered audio.
                        applyFilters(buffer);
                        postFiltersVolume = scaleVolume(calculateVolume(buffer));

                        notifyListeners(buffer, preFiltersVolume, postFiltersVolume);

                        if (state == State.RECORDING) {
                            try {
                                randomAccessWriter.write(buffer); //write buffer to file
                                // Byte count of the data chunk, used by closeFile to fill the header
                                // sizes.
                                payloadSize += buffer.length;
                                if (bSamples == 16) {
                                    for (int i = 0; i < buffer.length / 2; i++) { //16bit sample size
                                        short curSample = Utils.getShort(buffer[i * 2], buffer[i * 2 + 1]);
                                        // Compares signed values, so only positive peaks raise
                                        // cAmplitude. getMaxAmplitude reads and clears it.
                                        if (curSample > cAmplitude) { //check amplitude
                                            cAmplitude = curSample;
                                        }
                                    }
                                } else { //8bit sample size
                                    for (int i = 0; i < buffer.length; i++) {
                                        if (buffer[i] > cAmplitude) { //check amplitude
                                            cAmplitude = buffer[i];
                                        }
                                    }
                                }
                            } catch (IOException e) {
                                AppLogger.f("Audio recorder: Error writing buffer", 1, true);
                            }
                        }
                    }
                }
            };
            // Once stop() has shut the executor down, later notifications are dropped here.
            if (threadQueue != null && !threadQueue.isShutdown()) {
                try {
                    threadQueue.submit(task);
                } catch (RejectedExecutionException e) {
                    AppLogger.f("RejectedExecutionException!!!", 1, true);
                }
            }
        }

        @Override
        public void onMarkerReached(AudioRecord recorder) {
            //NOT USED
        }
    };
    private final List<AudioListener> listeners = new ArrayList<AudioListener>();

    /**
     * Tries each rate until construction leaves the recorder INITIALIZING. If every rate fails,
     * the last attempt is returned in ERROR state, so callers must check getState().
     */
    public static ExtAudioRecorder getInstance() {
        ExtAudioRecorder result = null;
        int i = 0;
        do {
            result = new ExtAudioRecorder(MediaRecorder.AudioSource.VOICE_RECOGNITION, SAMPLE_RATES[i], AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
        } while ((++i < SAMPLE_RATES.length) & !(result.getState() == State.INITIALIZING));
        return result;
    }

    /**
     * Creates the underlying AudioRecord. On failure the state is set to ERROR.
     *
     * @param audioSource   audio source
     * @param sampleRate    sample rate
     * @param channelConfig channel configuration
     * @param audioFormat   audio encoding
     */
    public ExtAudioRecorder(int audioSource, int sampleRate, int channelConfig, int audioFormat) {
        try {
            if (audioFormat == AudioFormat.ENCODING_PCM_16BIT) {
                bSamples = 16;
            } else {
                bSamples = 8;
            }

            if (channelConfig == AudioFormat.CHANNEL_CONFIGURATION_MONO) {
                nChannels = 1;
            } else {
                nChannels = 2;
            }

            aSource = audioSource;
            sRate = sampleRate;
            aFormat = audioFormat;

            // framePeriod is frames per notification. bufferSize holds two periods, e.g. 5292 * 2
            // * 16 * 1 / 8 = 21168 bytes for 44100 Hz mono 16-bit.
            framePeriod = sampleRate * TIMER_INTERVAL / 1000;
            bufferSize = framePeriod * 2 * bSamples * nChannels / 8;
            if (bufferSize < AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat)) {
                // Buffer too small, use the minimum and recompute the notification period
                bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
                // Keeps the two-period relation when the platform minimum is larger: framePeriod =
                // bufferSize / (2 * bytes per frame).
                framePeriod = bufferSize / (2 * bSamples * nChannels / 8);
                AppLogger.w("Increasing buffer size to " + Integer.toString(bufferSize));
            }

            audioRecorder = new AudioRecord(audioSource, sampleRate, channelConfig, audioFormat, bufferSize);
            if (audioRecorder.getState() != AudioRecord.STATE_INITIALIZED) {
                throw new Exception("AudioRecord initialization failed");
            }
            audioRecorder.setRecordPositionUpdateListener(updateListener);
            audioRecorder.setPositionNotificationPeriod(framePeriod);

            cAmplitude = 0;
            // Exactly one notification period of audio, e.g. 5292 * 16 / 8 * 1 = 10584 bytes.
            buffer = new byte[framePeriod * bSamples / 8 * nChannels];
            filePath = null;
            rawFilePath = null;
            state = State.INITIALIZING;
            filtersActive = false;
        } catch (Exception e) {
            if (e.getMessage() != null) {
                AppLogger.e(e.getMessage());
            } else {
                AppLogger.e("Unknown error occured while initializing recording");
            }
            state = State.ERROR;
        }
    }

    /**
     * Returns the state of the recorder as a State typed object. Useful, as no
     * exceptions are thrown.
     *
     * @return recorder state
     */
    public State getState() {
        return state;
    }


    /**
     * Returns the peak absolute sample value of the buffer (0 for 8bit samples).
     *
     * @param buffer audio buffer
     */
    private short calculateVolume(byte[] buffer) {
        // Expects at least two bytes. Negating -32768 as a short gives -32768 again, so that
        // sample never becomes the maximum.
        short max = 0;

        if (bSamples == 16) { //16bit sample size
            max = Utils.getShort(buffer[0], buffer[1]);
            if (max < 0) {
                max = (short) -max;
            }
            for (int i = 0; i < buffer.length / 2; i++) {
                short curSample = Utils.getShort(buffer[i * 2], buffer[i * 2 + 1]);
                if (curSample < 0) {
                    curSample = (short) -curSample;
                }
                if (curSample > max) { //check amplitude
                    max = curSample;
                }
            }
        }
        return max;
    }

    /**
     * Maps the peak to a fraction of positive full scale, 1.0 at 32767 (16-bit) or 127 (8-bit).
     */
    private double scaleVolume(double max) {
        if (bSamples == 16) { //16bit sample size
            max = max / 32767;
        } else {
            max = max / 127;
        }
        return max;
    }

    private byte[] applyFilters(byte[] buffer) { //filters realisation
        if (gainFilter != null) {
            gainFilter.apply(buffer);
        }

        if (lowPassFilter != null) {
            lowPassFilter.apply(buffer);
        }

        return buffer;
    }

    /**
     * Sets output file paths, only in INITIALIZING or CAPTURING state.
     *
     * @param argPath file path
     */
    private void setOutputFiles(String argPath, String rawArgPath) {
        try {
            if (state == State.INITIALIZING || state == State.CAPTURING) {
                filePath = argPath;
                rawFilePath = rawArgPath;
            }
        } catch (Exception e) {
            if (e.getMessage() != null) {
                AppLogger.e(e.getMessage());
            } else {
                AppLogger.e("Unknown error occured while setting output path");
            }
            state = State.ERROR;
        }
    }


    /**
     * Returns the peak since the previous call and resets it, so each call covers a fresh
     * interval.
     */
    public int getMaxAmplitude() {
        if (state == State.RECORDING || state == State.CAPTURING) {
            int result = cAmplitude;
            cAmplitude = 0;
            return result;
        } else {
            return 0;
        }
    }

    /**
     * Writes a 44-byte PCM WAV header. RandomAccessFile writes big-endian, so numeric fields are
     * byte-reversed to little-endian. The size fields at offsets 4 and 40 are placeholders patched
     * by closeFile.
     */
    private void writeFileHeader(RandomAccessFile argWriter) throws IOException {
        argWriter.setLength(0); // Set file length to 0, to prevent unexpected behavior in case the file already existed
        argWriter.writeBytes("RIFF");
        argWriter.writeInt(0); // Final file size not known yet, write 0
        argWriter.writeBytes("WAVE");
        argWriter.writeBytes("fmt ");
        argWriter.writeInt(Integer.reverseBytes(16)); // Sub-chunk size, 16 for PCM
        argWriter.writeShort(Short.reverseBytes((short) 1)); // AudioFormat, 1 for PCM
        argWriter.writeShort(Short.reverseBytes(nChannels));// Number of channels, 1 for mono, 2 for stereo
        argWriter.writeInt(Integer.reverseBytes(sRate)); // Sample rate
        argWriter.writeInt(Integer.reverseBytes(sRate * bSamples * nChannels / 8)); // Byte rate, SampleRate*NumberOfChannels*BitsPerSample/8
        argWriter.writeShort(Short.reverseBytes((short) (nChannels * bSamples / 8))); // Block align, NumberOfChannels*BitsPerSample/8
        argWriter.writeShort(Short.reverseBytes(bSamples)); // Bits per sample
        argWriter.writeBytes("data");
        argWriter.writeInt(0); // Data chunk size not known yet, write 0
    }

    /**
     * Opens the output files and writes their WAV headers, setting the state to READY.
     */
    private void prepare() {
        try {
            if (state == State.INITIALIZING || state == State.CAPTURING) {

                // The main path is required; the raw file is opened only when its path is set.
                if ((audioRecorder.getState() == AudioRecord.STATE_INITIALIZED) & (filePath != null)) {// write file header
                    randomAccessWriter = new RandomAccessFile(filePath, "rw");
                    writeFileHeader(randomAccessWriter);
                    if (rawFilePath != null) {
                        rawRandomAccessWriter = new RandomAccessFile(rawFilePath, "rw");
                        writeFileHeader(rawRandomAccessWriter);
                    }
                    state = State.READY;
                } else {
                    AppLogger.e("prepare() method called on uninitialized recorder");
                    state = State.ERROR;
                }
            } else {
                AppLogger.e("prepare() method called on illegal state");
                release();
                state = State.ERROR;
            }
        } catch (Exception e) {
            if (e.getMessage() != null) {
                AppLogger.e(e.getMessage());
            } else {
                AppLogger.e("Unknown error occured in prepare()");
            }
            state = State.ERROR;
        }
    }

    /**
     * Releases the resources associated with this class, and removes the unnecessary files, if any.
     */
    public void release() {
        if (state == State.RECORDING || state == State.CAPTURING) {
            stop();
        } else {
            if (state == State.READY) {
                try {
                    randomAccessWriter.close(); // Remove prepared file
                    if (rawRandomAccessWriter != null) {
                        rawRandomAccessWriter.close();
                    }
                } catch (IOException e) {
                    AppLogger.e("I/O exception occured while closing output file");
                }
                (new File(filePath)).delete();
            }
        }
        if (audioRecorder != null) {
            audioRecorder.release();
        }
    }

    /**
     * Resets the recorder to the INITIALIZING state, as if it was just created. In case the class
     * was in RECORDING state, the recording is stopped. In case of exceptions the class is set to
     * the ERROR state.
     */
    public void reset() {
        try {
            if (state != State.ERROR) {
                release();
                filePath = null;
                rawFilePath = null; // Reset file paths
                cAmplitude = 0; // Reset amplitude
                // nChannels + 1 rebuilds the deprecated channel constant: mono 1 becomes 2 and
                // stereo 2 becomes 3.
                audioRecorder = new AudioRecord(aSource, sRate, nChannels + 1, aFormat, bufferSize);
                audioRecorder.setRecordPositionUpdateListener(updateListener);
                audioRecorder.setPositionNotificationPeriod(framePeriod);
                state = State.INITIALIZING;
            }
        } catch (Exception e) {
            Log.e(ExtAudioRecorder.class.getName(), e.getMessage());
            state = State.ERROR;
        }
    }

    /**
     * Starts capturing audio, and sets the state to CAPTURING.
     */
    public void start() {
        if (state == State.INITIALIZING) {
            payloadSize = 0;
            // Daemon thread, so pending audio tasks do not keep the process alive.
            threadQueue = Executors.newSingleThreadExecutor(new ThreadFactory() {
                                                                @Override
                                                                public Thread newThread(Runnable runnable) {
                                                                    Thread thread = new Thread(runnable);
                                                                    thread.setDaemon(true);
                                                                    return thread;
                                                                }
                                                            }
            );
            audioRecorder.startRecording();
            // Read first audio packet, to prevent unnecessary error logging
            audioRecorder.read(buffer, 0, buffer.length);
            state = State.CAPTURING;
        } else {
            Log.e(ExtAudioRecorder.class.getName(), "start() called on illegal state");
            state = State.ERROR;
        }
    }

    /**
     * Stops capturing, and sets the state to STOPPED. In case of further usage, a reset is
     * needed. Also finalizes the wave files via stopRecording().
     */
    public void stop() {
        // The AudioRecord is stopped before the files are finalized. Tasks still queued after
        // shutdown run, but the state is no longer RECORDING, so they write nothing.
        if ((state == State.RECORDING) || (state == State.CAPTURING)) {
            audioRecorder.stop();
            stopRecording();
            threadQueue.shutdown();
            state = State.STOPPED;
        } else {
            Log.e(ExtAudioRecorder.class.getName(), "stop() called on illegal state");
            state = State.ERROR;
        }
    }

    /**
     * For multisegment, capturing doesn't stop, just start writing to a new file
     *
     * @param filePath    file path
     * @param rawFilePath raw file path
     */
    public synchronized void startRecording(String filePath, String rawFilePath) {
        if (state == State.CAPTURING) {
            setOutputFiles(filePath, rawFilePath);
            prepare();
            // Resets the byte count after prepare, so the header sizes cover only this segment.
            payloadSize = 0;
            // A failed prepare leaves the ERROR state it set.
            if (state == State.READY) {
                state = State.RECORDING;
            }
        } else {
            Log.e(ExtAudioRecorder.class.getName(), "startRecording() called on illegal state");
            state = State.ERROR;
        }
    }

    /**
     * RIFF size is the file length minus 8, i.e. 36 + payload, e.g. 10584 data bytes give 10620.
     * Both files are patched with the same payloadSize.
     */
    private void closeFile(RandomAccessFile argWriter) throws IOException {
        argWriter.seek(4); // Write size to RIFF header
        argWriter.writeInt(Integer.reverseBytes(36 + payloadSize));
        argWriter.seek(40); // Write size to Subchunk2Size field
        argWriter.writeInt(Integer.reverseBytes(payloadSize));
        argWriter.close();
    }

    /**
     * Finalizes the current output files and returns to the CAPTURING state.
     */
    public synchronized void stopRecording() {
        if (state == State.RECORDING) {
            try {
                closeFile(randomAccessWriter);
                if (rawRandomAccessWriter != null) {
                    closeFile(rawRandomAccessWriter);
                }
            } catch (IOException e) {
                Log.e(ExtAudioRecorder.class.getName(), "I/O exception occured while closing output file");
                state = State.ERROR;
            }
            state = State.CAPTURING;
        } else {
            Log.e(ExtAudioRecorder.class.getName(), "stopRecording() called on illegal state");
            state = State.ERROR;
        }
    }

    /**
     * Duplicates are allowed; each registration is notified separately.
     */
    public synchronized void registerListener(AudioListener listener) {
        listeners.add(listener);
    }

    /**
     * Matches by identity and removes every occurrence of the listener.
     */
    public synchronized void deregisterListener(AudioListener listener) {
        Iterator<AudioListener> it = listeners.iterator();
        while (it.hasNext()) {
            if (listener == it.next()) {
                it.remove();
            }
        }
    }

    /**
     * Each listener gets its own copy, so changes it makes do not reach other listeners or the
     * file write that follows.
     */
    private void notifyListeners(byte[] buffer, double preFiltersVolume, double postFiltersVolume) { //listeners notifying
        for (AudioListener listener : listeners) {
            listener.onDataReady(buffer.clone(), preFiltersVolume, postFiltersVolume);
        }
    }

    /**
     * Replaces both filters; the new ones apply from the next processed buffer.
     */
    public void setFiltersParameters(AudioFiltersParameters audioFiltersParameters) { //set filters parameters
        AppLogger.f("Set filters parameters: gain " + audioFiltersParameters.getGain() +
                " threshold " + audioFiltersParameters.getGainThreshold() +
                " lowpass: " + audioFiltersParameters.isLowPassActive(), 1, false);
        gainFilter = new AudioGainFilter(audioFiltersParameters.getGain(), audioFiltersParameters.getGainThreshold());
        lowPassFilter = new AudioLowPassFilter(audioFiltersParameters.isLowPassActive());
    }

    /**
     * Recorder states.
     */
    public enum State {
        INITIALIZING, CAPTURING, READY, RECORDING, ERROR, STOPPED
    }
}
