/*
 * Builds ECG blocks by hand and checks decompressBlock against them. header() sets the start
 * sample, samples per channel, channel count and format, and the payload follows from byte 18.
 * Bits writes the DDT16 bit stream the way the decoder reads it, and the expected output
 * interleaves channels, sample i of channel c at i * CHANNELS + c.
 */
package com.torvebex.osc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Block decoding: 18-byte header, raw 16-bit samples and DDT16 (second-order difference with the
 * "easy Huffman" residual code), channel-interleaved output.
 */
@RunWith(com.torvebex.stubs.HostRunner.class)
public class ECGCompressorTest {

    private static final int CHANNELS = 3;

    /**
     * Bytes 8-9 take the start sample and 12-13 the samples per channel, little-endian; 14 is the
     * channel count and 15 the format.
     */
    private static byte[] header(int payloadBytes, int startSample, int samples, int format) {
        byte[] block = new byte[ECGCompressor.SIZE_OF_HEADER + payloadBytes];
        block[8] = (byte) startSample;
        block[9] = (byte) (startSample >> 8);
        block[12] = (byte) samples;
        block[13] = (byte) (samples >> 8);
        block[14] = CHANNELS;
        block[15] = (byte) format;
        return block;
    }

    /** LSB-first bit writer over little-endian 16-bit words. */
    private static final class Bits {
        /**
         * 512 bytes is enough for the short test signals only; a longer one would run past the
         * array.
         */
        final byte[] buf = new byte[512];
        /**
         * Bit position in the stream; bit pos goes into byte pos / 8 at bit pos % 8.
         */
        int pos;

        /**
         * Writes the low n bits of value, least significant first.
         */
        void put(int value, int n) {
            for (int i = 0; i < n; i++, pos++) {
                if (((value >> i) & 1) != 0) {
                    buf[pos / 8] |= 1 << (pos % 8);
                }
            }
        }

        /**
         * Zero is the single bit 0. Otherwise k, the bit length of |r|, is sent as k one-bits and
         * a zero, then r in k bits. Example: r = -3 has k = 2 and is stored as -3 + 4 - 1 = 0,
         * while r = 3 is stored as 0b11.
         */
        void residual(int r) {
            if (r == 0) {
                put(0, 1);
                return;
            }
            int k = 32 - Integer.numberOfLeadingZeros(Math.abs(r));
            if (k <= 7) {
                put(1, 1);
                put((1 << (k - 1)) - 1, k - 1);
                put(0, 1);
                // a clear top bit marks a negative residual
                put(r > 0 ? r : r + (1 << k) - 1, k);
            } else {
                // Residuals longer than 7 bits take the escape: eight ones, a zero, then the value
                // in 16 bits, negatives as r + 0xFFFF.
                put(0xFF, 8);
                put(0, 1);
                put(r > 0 ? r : r + 0xFFFF, 16);
            }
        }
    }

    @Test
    public void decodesRawSixteenBitBlock() {
        // Six values are 2 samples of 3 channels; the extremes check sign extension of the 16-bit
        // words.
        int[] samples = {1, -2, 300, -32768, 32767, 0};
        byte[] block = header(samples.length * 2, 0, 2, ECGCompressor.ECG_FORMAT_16_BITS);
        for (int i = 0; i < samples.length; i++) {
            block[18 + 2 * i] = (byte) samples[i];
            block[19 + 2 * i] = (byte) (samples[i] >> 8);
        }
        int[] dest = new int[16];
        // The return value counts all values written across channels.
        assertEquals(6, new ECGCompressor().decompressBlock(block, dest));
        assertArrayEquals(samples, Arrays.copyOf(dest, 6));
        // a block whose samples do not fit the destination is refused
        assertEquals(0, new ECGCompressor().decompressBlock(block, new int[5]));
    }

    @Test
    public void decodesDdt16Block() {
        // Channel 0 is constant, so all its residuals are 0; channel 2 has jumps that need the
        // 16-bit escape.
        int n = 8;
        int[][] x = {
                {100, 100, 100, 100, 100, 100, 100, 100},
                {-5, -3, 0, 4, 7, 5, -1, -12},
                {1000, 1200, 900, -2000, 5000, 5001, 4990, 4990}};
        Bits bits = new Bits();
        for (int c = 0; c < CHANNELS; c++) {
            // Each channel's first sample goes out raw in 16 bits, all channels before any
            // residual.
            bits.put(x[c][0] & 0xFFFF, 16);
        }
        for (int i = 1; i < n; i++) {
            for (int c = 0; c < CHANNELS; c++) {
                // Sample 1 is predicted by sample 0; later samples by linear extrapolation.
                // Example, channel 2 at i = 3: 2 * 900 - 1200 = 600, residual -2000 - 600 = -2600,
                // which needs 12 bits and so the escape.
                int prediction = i == 1 ? x[c][0] : 2 * x[c][i - 1] - x[c][i - 2];
                bits.residual(x[c][i] - prediction);
            }
        }
        // Rounds the payload up to whole 16-bit words, since the stream is read in little-endian
        // words.
        byte[] payload = Arrays.copyOf(bits.buf, (bits.pos + 15) / 16 * 2);
        byte[] block = header(payload.length, 40, n, ECGCompressor.ECG_FORMAT_DDT16);
        System.arraycopy(payload, 0, block, 18, payload.length);

        // Sized exactly to the block's samples, so any extra output would fail the count check.
        int[] dest = new int[n * CHANNELS];
        assertEquals(n * CHANNELS, new ECGCompressor().decompressBlock(block, dest));
        int[] expected = new int[n * CHANNELS];
        for (int i = 0; i < n; i++) {
            for (int c = 0; c < CHANNELS; c++) {
                expected[i * CHANNELS + c] = x[c][i];
            }
        }
        assertArrayEquals(expected, dest);
    }
}
