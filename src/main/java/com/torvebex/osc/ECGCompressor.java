/*
 * Decodes ECG data blocks, each opening with an 18-byte header, into an int array filled one
 * sample time after another, with one value per channel. decompressBlock first runs verifyData to
 * check that the block continues the previous one. It then reads the format byte and dispatches to
 * a raw, packed 12-bit or delta-coded decoder. The packed decoders share an LSB-first bit reader
 * held in instance fields, which each of them resets per block, while the continuity state
 * persists across blocks until start() clears it.
 */
package com.torvebex.osc;

import com.torvebex.application.AppController;
import com.torvebex.log.AppLogger;
import com.torvebex.utils.ByteUtils;

public class ECGCompressor {


    /**
     * Header length; the EcgHeader fields end exactly here, and every decoder starts its payload
     * at this offset.
     */
    public static final int SIZE_OF_HEADER = 18;
    public static final int SAMPLES_NUM_POSITION = 6;

    /**
     * Bit reader state shared by readBitC and bitBufferFill: the low bitsLeft bits of bitBuf are
     * still unread, and indexCB is the byte offset of the next 16-bit word in quBuf.
     */
    private int bitBuf;
    private int bitsLeft;
    private byte[] quBuf;
    private int indexCB;
    private int samplesinQu;


    /**
     * Entry n has the low n bits set, so at most 16 bits can be requested in one read.
     */
    private static final int MASK_BITS[] = {
            0,
            0x0001,
            0x0003,
            0x0007,
            0x000f,
            0x001f,
            0x003f,
            0x007f,
            0x00ff,

            0x01ff,
            0x03ff,
            0x07ff,
            0x0fff,
            0x1fff,
            0x3fff,
            0x7fff,
            0xffff};

    /**
     * For a field of i + 1 bits, HUFFMAN_MASK0[i] is its top bit and HUFFMAN_MASK1[i] sets every
     * bit above it; getEasyHuffman uses the pair to make a field with a clear top bit negative.
     */
    private static final int HUFFMAN_MASK0[] = {0x01, 0x02, 0x04, 0x08, 0x10, 0x20, 0x40};
    private static final int HUFFMAN_MASK1[] = {0xFFFFFFFE, 0xFFFFFFFC, 0xFFFFFFF8, 0xFFFFFFF0, 0xFFFFFFE0, 0xFFFFFFC0, 0xFFFFFF80};


    /**
     * Values of the DATA_FORMAT byte; ECG_FORMAT_DCT has no case in decompressBlock, so such
     * blocks yield 0 samples.
     */
    public static final byte ECG_FORMAT_16_BITS = 1;
    public static final byte ECG_FORMAT_MIT212 = 2;
    public static final byte ECG_FORMAT_DDT12 = 3;
    public static final byte ECG_FORMAT_DCT = 4;
    public static final byte ECG_FORMAT_DDT16 = 6;

    public static final byte DATA_FORMAT_RAW32 = 7;


    /**
     * Start and length of the last block seen by verifyData; both zero means no block since
     * construction or start(), which skips the continuity check.
     */
    private int previousStartSampleNumber = 0;
    private int previousSamplesInBlock = 0;

    /**
     * Reads a header field of 1, 2 or 4 bytes; a field running past the end of the buffer, or any
     * other width, yields 0 instead of throwing.
     */
    private int readNum(EcgHeader header, byte[] quBuf) {
        int result = 0;
        if (header.position + header.length > quBuf.length) {
            return result;
        }
        switch (header.length) {
            case (1):
                result = ByteUtils.readByte(quBuf, header.position);
                break;
            case (2):
                result = ByteUtils.readTwoByteValue(quBuf, header.position);
                break;
            case (4):
                result = ByteUtils.readFourByteValue(quBuf, header.position);
                break;
        }

        return result;
    }

    public int readChannelsNum(byte[] quBuf)
    {
        return readNum(EcgHeader.CHANNEL_QUANTITY, quBuf);
    }

    public int readSamplesInBlock(byte[] quBuf)
    {
        return readNum(EcgHeader.SAMPLES_IN_BLOCK, quBuf);
    }


    /**
     * Decodes one residual: a leading 0 bit means 0; after a leading 1, k further 1 bits and then
     * a 0 select a field of k + 1 bits, up to 7. A field whose top bit is clear is sign-extended
     * and incremented, so with 2 bits the codes 0 to 3 give -3, -2, 2 and 3.
     */
    private int getEasyHuffman() {
        int nret;
        int nval;

        nret = 0;
        /* Read the first bit to decide if the sample has always the same residual*/
        nval = readBitC(1);
        if (nval == 0) return 0;
        for (int i = 0; i < HUFFMAN_MASK0.length; i++) {
            nval = readBitC(1);
            if (nval == 0) {
                nret = readBitC(i + 1);
                if ((nret & HUFFMAN_MASK0[i]) == 0) {
                    nret |= (HUFFMAN_MASK1[i]);
                    nret++;
                }
                return nret;
            }
        }
        // Escape after seven further 1 bits: a 16-bit field, widened to a negative int and
        // incremented when its top bit is set, so 0x8000 gives -32767 and 0xFFFF gives 0.
        nval = readBitC(1);
        if (nval == 0) {
            nret = readBitC(16);
            if ((nret & 0x8000) > 0) {
                nret = 0xFFFF0000 | nret;
                nret++;
            }
            return nret;
        }
        return 0; // Invalid data
    }

    @Deprecated
    private int getHuffman() {
        int nret;
        int nval;

        nret = 0;
        /* Read the first bit to decide if the sample has always the same residual*/
        nval = readBitC(1);
        if (nval == 0) return 0;
        nval = readBitC(1);
        if (nval == 0) {
            nret = readBitC(1);
            if ((nret & 1) == 0) {
                nret |= 0xFFFE;
                nret++;
            }
            return nret;
        }
        nval = readBitC(1);
        if (nval == 0) {
            nret = readBitC(2);
            if ((nret & 2) == 0) {
                nret |= 0xFFFC;
                nret++;
            }
            return nret;
        }
        nval = readBitC(1);
        if (nval == 0) {
            nret = readBitC(3);
            if ((nret & 4) == 0) {
                nret |= 0xFFF8;
                nret++;
            }
            return nret;
        }
        nval = readBitC(1);
        if (nval == 0) {
            nret = readBitC(4);
            if ((nret & 8) == 0) {
                nret |= 0xFFF0;
                nret++;
            }
            return nret;
        }
        nval = readBitC(1);
        if (nval == 0) {
            nret = readBitC(5);
            if ((nret & 16) == 0) {
                nret |= 0xFFE0;
                nret++;
            }
            return nret;
        }
        nval = readBitC(1);
        if (nval == 0) {
            nret = readBitC(6);
            if ((nret & 32) == 0) {
                nret |= 0xFFC0;
                nret++;
            }
            return nret;
        }
        nval = readBitC(1);
        if (nval == 0) {
            nret = readBitC(7);
            if ((nret & 64) == 0) {
                nret |= 0xFF80;
                nret++;
            }
            return nret;
        }
        nval = readBitC(1);
        if (nval == 0) {
            nret = readBitC(16);
            if (nret < 0) nret++;
            return nret;
        }
        return 0; // Invalid data
    }

    /* The bit buffer holds 16 valid bits. */
    private int readBitC(int nbits) {
        // Returns the next nbits bits (0 to 16), least significant first, cut from the buffer when
        // it holds enough, otherwise assembled by bitBufferFill.
        int w;
        final int local_bitsleft = this.bitsLeft;

        if (nbits <= local_bitsleft) {
            w = (this.bitBuf & MASK_BITS[nbits]) & 65535;
            this.bitBuf = this.bitBuf >> nbits;
            this.bitsLeft = local_bitsleft - nbits;
        } else {
            w = bitBufferFill(nbits);
        }
        return w;
    }


    /**
     * Keeps the remaining bitsLeft bits as the low part of the result and loads the next word at
     * indexCB, or 0 past the end, so overreads give zero bits instead of an exception. The word's
     * low nbits - bitsLeft bits are placed above them; with 5 bits left and nbits 12, 7 bits come
     * from the new word, leaving 9 buffered.
     */
    private int bitBufferFill(int nbits) {
        int result = this.bitBuf & 0xffff;
        final int left = this.bitsLeft & 0xffff;
        int localNbits = nbits - (this.bitsLeft & 0xffff);
        if (this.indexCB >= 0 && this.indexCB + 2 <= quBuf.length) {
            this.bitBuf = ByteUtils.readTwoByteValue(quBuf, this.indexCB);
        } else {
            this.bitBuf = 0;
        }
        this.indexCB += 2;
        this.bitsLeft = 16;
        result = result | ((MASK_BITS[localNbits] & this.bitBuf) << left) & 0xffff;
        this.bitBuf = (this.bitBuf >> localNbits) & 0xffff;
        this.bitsLeft = 16 - localNbits;
        return result;
    }


    /**
     * Call before a new stream so its first block is not compared with a block from an earlier
     * one.
     */
    public void start() {
        previousStartSampleNumber = 0;
        previousSamplesInBlock = 0;
    }

    /**
     * The product is taken as long so large header counts cannot wrap to a small int and pass.
     */
    private static boolean isBlockWithinBounds(int channelsNum, int samplesInQu, int[] destBuf) {
        return channelsNum >= 0 && samplesInQu >= 0
                && (long) channelsNum * samplesInQu <= destBuf.length;
    }

    /**
     * Returns the ints written, channels times samples, or 0 on a null or short buffer, an unknown
     * format or failed bounds. verifyData runs first, so the continuity state advances even for
     * blocks that decode nothing.
     */
    public int decompressBlock(byte[] quBuf, int[] destBuf) {
        if (quBuf == null || quBuf.length < SIZE_OF_HEADER) {
            return 0;
        }
        verifyData(quBuf);
        int format = readNum(EcgHeader.DATA_FORMAT, quBuf);
        int samplesNum = 0;
        switch (format) {
            case ECG_FORMAT_16_BITS:
                samplesNum = CompressorUnpackRaw(quBuf, destBuf, 16);
                break;
            case ECG_FORMAT_MIT212:
                samplesNum = decompress212Block(quBuf, destBuf);
                break;
            case ECG_FORMAT_DDT12:
                samplesNum = decompressDDTBlock(quBuf, destBuf, 12);
                break;
            case ECG_FORMAT_DDT16:
                samplesNum = decompressDDTBlock(quBuf, destBuf, 16);
                break;
            case DATA_FORMAT_RAW32:
                samplesNum = CompressorUnpackRaw(quBuf, destBuf, 32);
                break;
            default:
        }
        return samplesNum;
    }

    int CompressorUnpackRaw(byte[] quBuf, int[] destEcgVector, int w) {
        AppLogger.d("CompressorUnpackRaw" + w);
        int quIndex = SIZE_OF_HEADER;
        int channelsNum = readNum(EcgHeader.CHANNEL_QUANTITY, quBuf);
        int samplesInQu = readNum(EcgHeader.SAMPLES_IN_BLOCK, quBuf);
        if (!isBlockWithinBounds(channelsNum, samplesInQu, destEcgVector)
                || (long) SIZE_OF_HEADER + (long) channelsNum * samplesInQu * (w / 8) > quBuf.length) {
            return 0;
        }
        int destIndex = 0;
        for (int i = 0; i < samplesInQu; i++) {
            for (int j = 0; j < channelsNum; j++) {
                int sample = 0;

                if (w == 16) {
                    // The high byte is not masked, so its sign carries over: bytes 0x34 then 0xFF
                    // give -204.
                    sample = (quBuf[quIndex + 1] << 8) | (quBuf[quIndex] & 0xff);
                    quIndex += 2;
                }
                if (w == 32) {
                    sample = (((quBuf[quIndex + 3] & 0xff) << 24) | ((quBuf[quIndex + 2] & 0xff) << 16) | ((quBuf[quIndex + 1] & 0xff) << 8) | (quBuf[quIndex] & 0xff));
                    quIndex += 4;
                }

                destEcgVector[destIndex] = sample;
                destIndex++;
            }
        }
        return destIndex;

    }


    /**
     * Second-order delta per channel: the first sample is raw in bits_written bits, the second a
     * residual on the first, and later ones a residual on 2 * x[n-1] - x[n-2]. With 100 after 90
     * the prediction is 110, and residual -3 gives 107. The short casts wrap values at 16 bits,
     * and the history restarts with each block.
     */
    public int decompressDDTBlock(byte[] quBuf, int[] destBuf, int bits_written) {
        int sample;
        int samplesInQu, j;
        int i;
        int channelsNum = readNum(EcgHeader.CHANNEL_QUANTITY, quBuf);
        AppLogger.d("DDT");
        samplesInQu = readNum(EcgHeader.SAMPLES_IN_BLOCK, quBuf);
        if (!isBlockWithinBounds(channelsNum, samplesInQu, destBuf)) {
            return 0;
        }
        short[] xm0 = new short[channelsNum];
        short[] xm1 = new short[channelsNum];
        short[] xm2 = new short[channelsNum];

        this.quBuf = quBuf;
        this.indexCB = SIZE_OF_HEADER; // skip header
        this.bitBuf = 0;
        this.bitsLeft = 0;

        int destIndex = 0;
        for (i = 0; i < samplesInQu; i++) {
            switch (i) {
                case (0):
                    for (j = 0; j < channelsNum; j++) {
                        sample = readBitC(bits_written);
                        if (bits_written == 12) {
                            // Bit 11 set means negative: 0x800 becomes 0xF800, which the short
                            // cast makes -2048.
                            if ((sample & (1 << (12 - 1))) > 0)
                                sample = 0xF800 | sample;
                        }
                        xm0[j] = (short) sample;
                    }
                    break;
                case (1):
                    for (j = 0; j < channelsNum; j++) {
                        sample = getEasyHuffman();
                        xm0[j] = (short) (sample + xm1[j]);
                    }
                    break;
                default:
                    for (j = 0; j < channelsNum; j++) {
                        sample = getEasyHuffman();
                        xm0[j] = (short) (sample + (xm1[j] << 1) - xm2[j]);
                    }
                    break;
            }
            // xm1 must move into xm2 before xm0 overwrites xm1, or both would hold the current
            // sample.
            System.arraycopy(xm1, 0, xm2, 0, xm2.length);
            System.arraycopy(xm0, 0, xm1, 0, xm1.length);

            for (j = 0; j < channelsNum; j++) {
                destBuf[destIndex++] = xm0[j];
            }
        }
        return i* channelsNum;
    }

    /**
     * Unpacks 12-bit two's-complement samples through the bit reader; 3 channels by 100 samples
     * read 300 fields, which is 450 payload bytes.
     */
    public int decompress212Block(byte[] quBuf, int[] destEcgVector) {
        int w;
        int samplesInQu = readNum(EcgHeader.SAMPLES_IN_BLOCK, quBuf);
        int channelsNum = readNum(EcgHeader.CHANNEL_QUANTITY, quBuf);
        AppLogger.d("MIT212");
        if (!isBlockWithinBounds(channelsNum, samplesInQu, destEcgVector)) {
            return 0;
        }
        this.quBuf = quBuf;
        this.indexCB = SIZE_OF_HEADER; // skip header

        this.bitBuf = 0;
        this.bitsLeft = 0;
        int j;
        int destIndex = 0;
        int i;
        for (i = 0; i < samplesInQu; i++) {
            for (j = 0; j < channelsNum; j++) {
                w = readBitC(12);
                if ((w & 0x800) > 0) w = (short) (0xF800 | w);
                destEcgVector[destIndex++] = w;
            }
        }
        return i*channelsNum;
    }

    /**
     * Expects the block to start at the previous start plus the previous count, for example 1000 +
     * 250 = 1250; any other start is logged and the gap reported to AppController. The stored
     * values are replaced either way, so each gap is reported once.
     */
    void verifyData(byte[] data) {
        int startSampleNumber = readNum(EcgHeader.START_SAMPLE_NUMBER, data);
        int samplesInBlock = readNum(EcgHeader.SAMPLES_IN_BLOCK, data);
        if (!(previousStartSampleNumber == 0 && previousSamplesInBlock==0) && startSampleNumber != previousStartSampleNumber + previousSamplesInBlock) {
            AppLogger.f("ERROR: skipped data", 6, true);
            AppLogger.f("startSampleNumber: " + startSampleNumber + " previousStartSampleNumber: " + previousStartSampleNumber + " previousSamplesInBlock: " + previousSamplesInBlock, 6, false);
            AppController.getInstance(null).handleMonitoringSkip(previousStartSampleNumber, previousSamplesInBlock, startSampleNumber);
        }
        previousStartSampleNumber = startSampleNumber;
        previousSamplesInBlock = samplesInBlock;
    }

    /**
     * Offset and width of each header field as read by readNum; together they cover bytes 0 to 17
     * with no gaps.
     */
    private enum EcgHeader {
        CRC(0, 2),
        BLOCK_SIZE(2, 2),
        BLOCK_NUMBER(4, 4),
        START_SAMPLE_NUMBER(8, 4),
        SAMPLES_IN_BLOCK(12, 2),
        CHANNEL_QUANTITY(14, 1),
        DATA_FORMAT(15, 1),
        LEAD_OFF_STATUS(16, 2);

        private int position;
        private int length;

        private int getPosition() {
            return position;
        }

        private int getLength() {
            return length;
        }


        EcgHeader(int position, int length) {
            this.position = position;
            this.length = length;
        }
    }
}
