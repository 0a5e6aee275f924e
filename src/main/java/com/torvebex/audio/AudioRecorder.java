/*
 * Contract for microphone streaming, recording to files, WAV playback, echo monitoring and filter
 * settings. Recording requires streaming to be started first.
 */
package com.torvebex.audio;

import com.torvebex.sqlite.entities.AudioFiltersParameters;

import java.io.File;
import java.io.InputStream;

public interface AudioRecorder {

    boolean isRecording();

    void startStreaming(boolean allowFilters);

    void stopStreaming();

    boolean isStreaming();

    /**
     * In AndroidAudioRecorder, rawAudioFile may be null and any existing output is deleted before
     * recording.
     */
    void startRecording(File audioFile, File rawAudioFile);

    void stopRecording();

    /**
     * In AndroidAudioRecorder, a call while paused resumes the current playback instead of
     * starting a new one.
     */
    void playFile(File audioFile);

    void playStream(InputStream in);

    void pausePlaying();

    void stopPlaying();

    boolean isPlaying();

    void setEcho(boolean enabled);

    boolean isEchoEnabled();

    Config getConfig();

    void setFiltersParameters(AudioFiltersParameters audioFiltersParameters);

    void setMonoMode(boolean monoMode);

    void registerToSoundStream(AudioListener listener);

    void deregisterToSoundStream(AudioListener listener);
}
