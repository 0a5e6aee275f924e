package com.torvebex.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import com.torvebex.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * The packaged resources answer at the ids of the committed R classes, and the beeps and the pitch
 * tone are WAV files the app's reader takes as 16-bit mono at a rate the recorder supports.
 */
@RunWith(com.torvebex.stubs.HostRunner.class)
public class RawResourcesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File copy(Resources res, int id) throws Exception {
        File file = tmp.newFile();
        try (InputStream in = res.openRawResource(id); OutputStream out = new FileOutputStream(file)) {
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        }
        return file;
    }

    @Test
    public void rawResourcesAreAtTheCommittedIds() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        assertEquals(res.getString(com.torvebex.doctor.R.string.app_name), res.getString(R.string.app_name));
        int[] tones = {R.raw.beep_green, R.raw.beep_grey, R.raw.beep_red, R.raw.beep_lead_off, R.raw.pitch};
        for (int id : tones) {
            AudioFile wav = AudioUtils.readFormat(copy(res, id));
            assertEquals(1, wav.getNumberOfChannels());
            assertEquals(16, wav.getSampleSizeInBits());
            // ExtAudioRecorder.SAMPLE_RATES
            assertTrue(Arrays.asList(44100, 22050, 11025, 8000).contains(wav.getSamplesRate()));
            assertTrue(wav.getDuration() >= 100 && wav.getDuration() <= 1000);
        }
        for (int id : new int[] {R.raw.ram_bsl, R.raw.bor}) {
            assertTrue(copy(res, id).length() > 0);
        }
    }
}
