/*
 * Captures microphone audio through ExtAudioRecorder and plays WAV data through AudioTrack. The
 * recording state moves from STOPPED to STREAMING in startStreaming, to RECORDING in
 * startRecording, and back through stopRecording and stopStreaming; the start and stop methods do
 * nothing when called in another state. Echo registers a listener on the recorder that writes each
 * captured buffer to a second AudioTrack. Playback runs on a single daemon-thread executor:
 * playStream submits a Player, which parses the WAV header and then streams 512-byte blocks while
 * polling the volatile playState that pausePlaying and stopPlaying change from other threads.
 */
package com.torvebex.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaRecorder.AudioSource;

import com.torvebex.log.AppLogger;
import com.torvebex.nativehelper.CStructParser;
import com.torvebex.nativehelper.ValueKeeper;
import com.torvebex.sqlite.entities.AudioFiltersParameters;
import com.torvebex.utils.ByteUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class AndroidAudioRecorder implements AudioRecorder {

    private int samplesRate;

    private int channelsNum;

    private Format format;

    private int channelConfiguration;

    private ExtAudioRecorder recorder;

    private AudioTrack echoTrack;

    private volatile boolean echo;

    private AudioListener listener;

    private volatile PlayState playState;

    private volatile RecordingState recordingState;

    private ExecutorService playPool;

    private ThreadFactory poolThreadFactory;

    private boolean monoMode = false;

    private AudioFiltersParameters audioFiltersParameters;

    /**
     * Only WAV, one channel and a rate listed in ExtAudioRecorder.SAMPLE_RATES are accepted;
     * otherwise IllegalArgumentException is thrown after format, rate and channel count have been
     * stored.
     */
    public AndroidAudioRecorder(Config configuration) {
        this.samplesRate = configuration.getSamplesRate();
        this.channelsNum = configuration.getNumberOfChannels();
        this.format = configuration.getFormat();
        if(format != Format.WAV) {
            throw new IllegalArgumentException("Unsupported format "+format);
        }

        if(!isSampleRateSupported(samplesRate)) {
            throw new IllegalArgumentException("Unsupported sample rate "+samplesRate);
        }

        if(channelsNum !=1) {
            throw new IllegalArgumentException("Unsupported number fo channels "+channelsNum);
        }

        this.channelConfiguration = AudioFormat.CHANNEL_CONFIGURATION_MONO;
        this.playState = PlayState.STOPPED;
        this.recordingState = RecordingState.STOPPED;
        // Daemon threads do not keep the JVM alive, so an unfinished playback does not hold the
        // process open.
        this.poolThreadFactory = new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r);
                thread.setDaemon(true);
                return thread;
            }
        };
    }

    /**
     * Linear scan of ExtAudioRecorder.SAMPLE_RATES. Player also calls it on the WAV header's rate,
     * so files play only at rates the recorder itself supports.
     */
    private boolean isSampleRateSupported(int sampleRate) {
        boolean suppotedSR = false;
        for(int sr : ExtAudioRecorder.SAMPLE_RATES) {
            if(sr == sampleRate) {
                suppotedSR = true;
                break;
            }
        }
        return suppotedSR;
    }

    @Override
    public boolean isRecording() {
        return recordingState == RecordingState.RECORDING;
    }

    @Override
    public void startStreaming(boolean allowFilters) {

        // Only from STOPPED, so calling it again while streaming or recording does not create a
        // second recorder.
        if( recordingState == RecordingState.STOPPED) {
            recorder = new ExtAudioRecorder(AudioSource.MIC,
                    samplesRate,
                    channelConfiguration,
                    AudioFormat.ENCODING_PCM_16BIT
            );
            // Filters apply only when the caller allows them and parameters were stored earlier
            // through setFiltersParameters.
            if(allowFilters && audioFiltersParameters != null) {
                recorder.setFiltersParameters(audioFiltersParameters);
            }
            recorder.start();
            recordingState = RecordingState.STREAMING;
        }

    }

    @Override
    public void stopStreaming() {

        // Echo is turned off and recording in progress is stopped first, so the echo track is
        // released and the file is finished before the recorder is released.
        if(isStreaming()) {
            setEcho(false);
            if( recorder != null) {
                if(recordingState == RecordingState.RECORDING) {
                    recorder.stopRecording();
                }
                recorder.stop();
                recorder.release();
                // Nulled so setFiltersParameters and the null checks here skip the released
                // recorder.
                recorder = null;
            }
            recordingState = RecordingState.STOPPED;
        }
    }

    @Override
    public boolean isStreaming(){
        return recordingState == RecordingState.STREAMING
                || recordingState == RecordingState.RECORDING;
    }

    @Override
    public void startRecording(File audioFile, File rawAudioFile) {
        // Only from STREAMING, because the recorder that writes the file must already be
        // capturing.
        if( recordingState == RecordingState.STREAMING) {
            if(recorder != null) {
                String tmpFilePath = audioFile.getAbsolutePath();
                // Any old output is removed first. A failed delete, for example when the file does
                // not exist yet, is only logged and recording continues.
                if (!new File(tmpFilePath).delete()) {
                    AppLogger.w("Unable to remove file " + tmpFilePath);
                }
                String tmpRawFilePath = null;
                // The raw file is optional; when absent, null is passed on to the recorder.
                if(rawAudioFile != null) {
                    tmpRawFilePath = rawAudioFile.getAbsolutePath();
                }
                if (tmpRawFilePath != null && !new File(tmpRawFilePath).delete()) {
                    AppLogger.w("Unable to remove file " + tmpRawFilePath);
                }
                recorder.startRecording(tmpFilePath, tmpRawFilePath);
            }
            recordingState = RecordingState.RECORDING;
        }
    }

    @Override
    public void stopRecording() {
        if( recordingState == RecordingState.RECORDING) {
            if(recorder != null) {
                recorder.stopRecording();
            }
            // Returns to STREAMING, so the microphone stays open and startRecording can be called
            // again.
            recordingState = RecordingState.STREAMING;
        }
    }

    @Override
    public void playFile(File audioFile) {

        // STOPPED, STOPPING and PLAYING open the file and hand it to playStream. PAUSED only
        // resumes the current playback, and audioFile is ignored. A missing file is logged, not
        // thrown.
        switch (playState) {
            case STOPPED:
            case STOPPING:
            case PLAYING:
                try
                {
                    InputStream is = new FileInputStream(audioFile);
                    playStream(is);
                }catch (FileNotFoundException ex)  {
                    AppLogger.e("Unable to play audio file " + audioFile.getAbsolutePath(), ex);
                }
                break;

            case PAUSED:
                this.playState = PlayState.PLAYING;
                break;

            default:
                break;
        }

    }

    @Override
    public void playStream(InputStream in) {
        switch (playState) {
            case STOPPED:
            case STOPPING:
            case PLAYING:

                // A running playback is asked to stop, then the loop waits up to 200 × 10 ms = 2 s
                // for the Player's finally block to move the state out of STOPPING. An interrupt
                // is logged and the wait goes on.
                if(playState == PlayState.PLAYING) {
                    stopPlaying();
                    int cnt = 0;
                    while(playState == PlayState.STOPPING && cnt < 200) {
                        try {
                            Thread.sleep(10);
                        }catch (InterruptedException ex) {
                            AppLogger.e("Can not play audio record", ex);
                        }
                        cnt++;
                    }
                }
                // The executor is created lazily. Because it has one thread, a new Player starts
                // only after the previous run returns.
                if(playPool == null || playPool.isShutdown()) {
                    playPool = Executors.newSingleThreadExecutor(poolThreadFactory);
                }
                Player player = new Player(in);
                playPool.submit(player);

                break;

            // Resumes the paused Player; the given stream is not used in this case.
            case PAUSED:
                this.playState = PlayState.PLAYING;
                break;

            default:
                break;
        }
    }

    /**
     * These only set flags; the Player thread notices them between 512-byte blocks. Only a
     * playback that is playing can be paused.
     */
    @Override
    public void pausePlaying() {
        if(playState == PlayState.PLAYING) {
            playState = PlayState.PAUSED;
        }
    }

    @Override
    public void stopPlaying() {
        // Set even when nothing plays. The state then stays STOPPING until a Player finishes, and
        // playFile and playStream treat it like STOPPED.
        playState = PlayState.STOPPING;
    }

    @Override
    public boolean isPlaying() {
        return playState == PlayState.PLAYING;
    }

    @Override
    public void setEcho(boolean enabled) {

        // Ignored unless the microphone is streaming or recording.
        if( recordingState == RecordingState.STREAMING
                || recordingState == RecordingState.RECORDING) {
            if (enabled) {
                // Enabling twice does nothing, so at most one echo track and one echo listener
                // exist.
                if (!echo) {
                    this.echo = enabled;
                    this.echoTrack = prepareEchoAudioTrack();

                    // setStereoVolume(0, max) silences the left channel, so the echo is heard on
                    // the right side only. monoMode is read only here, when echo is switched on.
                    if (monoMode) {
                        this.echoTrack.setStereoVolume(0, AudioTrack.getMaxVolume());
                    }

                    echoTrack.play();

                    // The callback runs on whatever thread the recorder uses to deliver data. The
                    // track has the same rate, mono layout and 16-bit encoding the recorder was
                    // created with.
                    listener = new AudioListener() {
                        @Override
                        public void onDataReady(byte[] buffer, double preFiltersVolume, double postFiltersVolume) {
                            echoTrack.write(buffer, 0, buffer.length);
                        }
                    };

                    recorder.registerListener(listener);
                }

            } else {
                // Disabling stops and releases the track and drops the listener, so the next
                // enable builds new ones.
                if (echoTrack != null) {
                    echoTrack.stop();
                    echoTrack.release();
                    echoTrack = null;
                }
                if (recorder != null) {
                    recorder.deregisterListener(listener);
                    listener = null;
                }
                this.echo = enabled;
            }
        }
    }

    /**
     * Uses the capture rate and layout with the smallest buffer AudioTrack allows. MODE_STREAM
     * lets the echo listener write data as it arrives.
     */
    private AudioTrack prepareEchoAudioTrack() {
        int minBufferSize = AudioTrack.getMinBufferSize(
                samplesRate,
                channelConfiguration,
                AudioFormat.ENCODING_PCM_16BIT
        );
        return new AudioTrack(
                AudioManager.STREAM_MUSIC,
                samplesRate,
                channelConfiguration,
                AudioFormat.ENCODING_PCM_16BIT,
                minBufferSize,
                AudioTrack.MODE_STREAM
        );
    }

    @Override
    public boolean isEchoEnabled() {
        return echo;
    }

    @Override
    public Config getConfig() {
        // Builds a new RawConfig from the stored values rather than returning the Config given to
        // the constructor.
        return new RawConfig(format, samplesRate, channelsNum);
    }

    @Override
    public void setFiltersParameters(AudioFiltersParameters audioFiltersParameters) {
        // Stored so a later startStreaming(true) applies it, and pushed at once to a recorder that
        // is already running.
        this.audioFiltersParameters = audioFiltersParameters;
        if(recorder != null) {
            recorder.setFiltersParameters(audioFiltersParameters);
        }
    }

    @Override
    public void setMonoMode(boolean monoMode) {
        this.monoMode = monoMode;
    }

    @Override
    public void registerToSoundStream(AudioListener listener) {
        // Needs startStreaming first, since the recorder is created there.
        recorder.registerListener(listener);
    }

    @Override
    public void deregisterToSoundStream(AudioListener listener) {
        recorder.deregisterListener(listener);
    }

    /**
     * Plays one WAV stream on the pool thread and closes that stream when it ends, including on
     * error.
     */
    private class Player implements Runnable {

        private final InputStream audioIn;

        private AudioTrack audioTrack;

        private Player(InputStream audioIn) {
            this.audioIn = audioIn;
        }

        @Override
        public void run() {

            byte music[] = new byte[512];

            try {
                audioTrack = createAudioTrack(audioIn);

                audioTrack.play();

                // PLAYING is set only after the header is parsed and the track has started;
                // isPlaying and playStream's wait loop observe this state.
                playState = PlayState.PLAYING;

                int length = 0;
                // The loop ends when read returns 0 or -1.
                while ((length = audioIn.read(music)) > 0) {

                    if(playState == PlayState.STOPPING || playState == PlayState.STOPPED) {
                        // Pausing and flushing drops the audio already queued, so a stop is
                        // immediate instead of letting the buffer drain.
                        audioTrack.pause();
                        audioTrack.flush();
                        break;
                    } else if(playState == PlayState.PAUSED) {
                        audioTrack.pause();
                        // Polls every 50 ms. If the pause ends in a stop, the track stays paused,
                        // the current block is still written, and the next iteration breaks out.
                        while(playState == PlayState.PAUSED) {
                            Thread.sleep(50);
                        }
                        if(playState == PlayState.PLAYING) {
                            audioTrack.play();
                        }
                    }
                    this.audioTrack.write(music,0,length);
                }
            }
            catch (Exception ex) {
                // Header errors, IO errors and InterruptedException all end here; the finally
                // block still releases the track and closes the stream.
                AppLogger.e("Can not play audio file", ex);
            }
            finally {
                if (audioTrack != null) {
                    audioTrack.stop();
                    audioTrack.release();
                }
                if(audioIn != null) {
                    try {
                        audioIn.close();
                    } catch (IOException ex) {
                        AppLogger.e(ex.getMessage());
                    }
                }
                // Set last, which releases playStream's wait loop and lets a new playback start.
                playState = PlayState.STOPPED;
            }
        }

        /**
         * Reads the 44-byte canonical WAV header. Fields 10, 6 and 7 set the encoding, channels
         * and sample rate. The stream is left at the start of the
         * sample data.
         */
        private AudioTrack createAudioTrack(InputStream is) throws IOException {
            AudioTrack audioTrack = null;
            {
                byte buf[] = new byte[AudioUtils.WAVE_HEADER_SIZE];
                // A stream shorter than the header leaves the rest of buf as zeros, so the checks
                // that follow reject it.
                read(is, buf, 0, buf.length);
                CStructParser parser = new CStructParser();
                parser.init(AudioUtils.WAVE_FILE_HEADER_STRUCT, buf, 0);
                // readNext steps through the header struct in order. Fields 0, 1, 3 and 4 are read
                // only to move past them.
                ValueKeeper keeper = parser.readNext();//0)  "RIFF"
                keeper = parser.readNext();//1)   file size
                keeper = parser.readNext();//2)   "WAVE"
                String format = keeper.getString();
                if(!"WAVE".equalsIgnoreCase(format)) {
                    throw new IllegalStateException("Unsupported format "+format);
                }
                keeper = parser.readNext();//3)   "fmt "
                keeper = parser.readNext();//4)   chunkSize(4)
                int audioFormat;
                // The value checked here is field 10, bits per sample, at byte 34 of the header.
                // Only 8 and 16 are accepted, and they select 8-bit or 16-bit PCM.
                int bitsPerSample = ByteUtils.readTwoByteValue(buf, 34);
                switch(bitsPerSample) {
                    case 8:
                        audioFormat = AudioFormat.ENCODING_PCM_8BIT;
                        break;
                    case 16:
                        audioFormat = AudioFormat.ENCODING_PCM_16BIT;
                        break;
                    default:
                        throw new IllegalStateException("Unsupported bits per sample "+bitsPerSample);
                }
                // Format type 1 means uncompressed PCM; any other value throws.
                keeper = parser.readNext();//5)   Format Type(2)  PCM = 1, other values indicate some form of compression
                if(keeper.getInteger() != 1) {
                    throw new IllegalStateException("Supported only uncompressed format, but "+keeper.getInteger());
                }

                keeper = parser.readNext(); //6) channels(2)  Mono = 1, Stereo = 2
                int channelConfig = 0;
                switch(keeper.getInteger()){
                    case 1: channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
                        break;
                    case 2: channelConfig = AudioFormat.CHANNEL_CONFIGURATION_STEREO;
                        break;
                    default: throw new IllegalStateException("Unsupported channels num "+keeper.getInteger());
                }
                // The file's rate must also be one the recorder supports.
                int samplesRate = parser.readNext().getInteger(); //7) SamplesPerSec(4)
                if(!isSampleRateSupported(samplesRate)){
                    throw new IllegalStateException("Unsupported samples rate "+samplesRate);
                }
                //8) bytesPerSec (4)
                //9) bytesPerSample (2)
                //10) bits Per Sample(2)
                //11) data 4
                //12) waveSize 4

                int minBufferSize = AudioTrack.getMinBufferSize(
                        samplesRate,
                        channelConfig,
                        audioFormat);
                audioTrack = new AudioTrack(
                        AudioManager.STREAM_MUSIC,
                        samplesRate,
                        channelConfig,
                        audioFormat,
                        minBufferSize,
                        AudioTrack.MODE_STREAM);

            }

            return audioTrack;
        }

        /**
         * Repeats read until length bytes are in buf or the stream returns 0 or -1. A short read
         * is not reported to the caller.
         */
        private void read(InputStream is, byte[] buf, int offset, int length) throws IOException {
            int read = 0;
            int currentRead;
            while(read<length && (currentRead = is.read(buf, offset+read, length-read))>0 ) {
                read += currentRead;
            }
        }
    }

    private enum RecordingState {
        STREAMING, RECORDING, PAUSED, STOPPED;
    }

    /**
     * STOPPING is only a request; STOPPED is the initial state and the state each Player sets when
     * it finishes.
     */
    private enum PlayState {
        PLAYING, PAUSED, STOPPING, STOPPED;
    }
}
