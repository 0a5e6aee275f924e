/*
 * Identifies WAV files by their RIFF and WAVE tags and reads channel count, sample rate and sample
 * size into an AudioFile, with a length in milliseconds derived from the file size. readFormat
 * opens the file read-only and lets identify check the tags. For WAV only, it then calls
 * parseWaveFileHeader, which seeks back to offset 0 and parses the first 44 bytes. The finally
 * block closes the file whether or not parsing succeeds.
 */
package com.torvebex.audio;

import com.torvebex.nativehelper.CStructParser;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public final class AudioUtils {
    private AudioUtils() {}

    public static final String RIFF_CONTAINER = "RIFF";
    public static final String WAVE_FILE = "WAVE";

    /**
     * Field layout read in order by CStructParser; its sizes 4+4+4+4+4+2+2+4+4+2+2+4+4 add up to
     * WAVE_HEADER_SIZE.
     */
    static final String WAVE_FILE_HEADER_STRUCT = "char[4],int32,char[4],char[4]," +
            "int32,int16,int16,int32,int32,int16,int16,char[4],int32";

    public static final int WAVE_HEADER_SIZE = 44;

    public static AudioFile readFormat(File audioFile) throws IOException {
        RandomAccessFile raFile = null;
        AudioFile result = null;
        try {
            raFile = new RandomAccessFile(audioFile, "r");

            Format format = identify(raFile, audioFile);

            // Only WAV assigns a result, so any other format makes readFormat return null.
            switch (format) {
                case WAV:
                    result = parseWaveFileHeader(raFile, audioFile);
                    break;
            }

        } finally {
            if (raFile != null) {
                raFile.close();
            }
        }

        return result;
    }

    public static AudioFile parseWaveFileHeader(RandomAccessFile raFile, File audioFile) throws IOException {
        if (audioFile.length() < WAVE_HEADER_SIZE) {
            throw new IOException("File '" + audioFile.getAbsolutePath() + "' is too short");
        }

        raFile.seek(0);

        byte[] header = new byte[WAVE_HEADER_SIZE];
        raFile.read(header);

        CStructParser parser = new CStructParser();
        parser.init(WAVE_FILE_HEADER_STRUCT, header, 0);

        AudioFile result = new AudioFile();
        result.setFile(audioFile);

        // 6th field of the header is the number of channels
        result.setNumberOfChannels(parser.readNext(6).getInteger());
        result.setSamplesRate(parser.readNext().getInteger());
        result.setSampleSizeInBits(parser.readNext(2).getInteger());
        result.setFormat(Format.WAV);
        result.setDuration(calcDuration(result));

        return result;
    }

    /**
     * Milliseconds of audio: data bytes after the header, times 1000, divided by sample rate,
     * bytes per sample and channels. Example: a 16044-byte file at 8000 Hz, 16-bit mono gives
     * 16000*1000/8000 = 2000, then /2 = 1000 ms. A sample rate of 0 throws ArithmeticException in
     * the first division, which is a long division.
     */
    private static int calcDuration(AudioFile audioFile) {
        return (int) ((audioFile.getFile().length() - WAVE_HEADER_SIZE) * 1000L / audioFile.getSamplesRate() / ((double) audioFile.getSampleSizeInBits() / 8) / audioFile.getNumberOfChannels());
    }

    private static Format identify(RandomAccessFile raFile, File audioFile) throws IOException {
        raFile.seek(0);

        byte[] buf = new byte[4];
        int read = raFile.read(buf);
        assertSuccessfulRead(read, buf.length, audioFile);

        String formatID = new String(buf, "ASCII");
        Format format = Format.UNKNOWN;

        if (RIFF_CONTAINER.equalsIgnoreCase(formatID)) {
            // Offset 8 holds the form type, after the 4-byte tag and the 4-byte size field; both
            // comparisons ignore case.
            raFile.seek(8);
            read = raFile.read(buf);
            assertSuccessfulRead(read, buf.length, audioFile);

            String formatStr = new String(buf, "ASCII");
            if (WAVE_FILE.equalsIgnoreCase(formatStr)) {
                format = Format.WAV;
            }
        }

        return format;
    }

    private static void assertSuccessfulRead(int readBytes, int expectedBytes, File file) throws IOException {
        // A read returning -1 at end of file also fails this check, as does a partial read.
        if (readBytes < expectedBytes) {
            throw new IOException("File '" + file.getAbsolutePath() + "' is too short");
        }
    }
}
