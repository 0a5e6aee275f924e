/*
 * Creates recorders. The no-argument createRecorder returns an IxratecStethoscope with its own
 * config when the current device's name equals the app's bee stethoscope device name. Otherwise it
 * returns an AndroidAudioRecorder with a default RawConfig, as createDefaultRecorder does.
 */
package com.torvebex.audio;

import com.torvebex.application.AppController;
import com.torvebex.log.AppLogger;
import com.torvebex.sqlite.entities.CurrentDevice;
import com.ixratec.utils.StringUtils;

public final class AudioFactory {

    private AudioFactory() {}

    public static AudioRecorder createRecorder(Config configuration) {
        return new AndroidAudioRecorder(configuration);
    }

    public static AudioRecorder createDefaultRecorder() {
        return new AndroidAudioRecorder(new RawConfig());
    }

    public static AudioRecorder createRecorder() {
        AudioRecorder audioRecorder = null;

        AppController appController = AppController.getInstance(null);
        CurrentDevice curDevice = appController.getCurrentDevice();
        boolean isBee = false;
        // No current device or a blank device name always gives the default recorder.
        if (curDevice == null || StringUtils.isBlank(curDevice.getDevName())) {
            isBee = false;
        } else if (curDevice.getDevName().equals(appController.getBeeStethoscopeDeviceName())) {
            isBee = true;
        }

        if(isBee) {
            AppLogger.f("Creating bee stethoscope recorder", 64, false);
            audioRecorder = new IxratecStethoscope(new IxratecStethoscopeConfig());
        } else {
            AppLogger.f("Creating default audio recorder", 64, false);
            audioRecorder = new AndroidAudioRecorder(new RawConfig());
        }
        return audioRecorder;
    }
}
