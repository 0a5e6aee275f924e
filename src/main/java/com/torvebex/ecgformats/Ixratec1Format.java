/*
 * Reads, writes and checks a binary ECG file that holds a fixed-size header followed by data
 * blocks whose offsets, sizes and CRC-16 values the header stores. Header is turned into bytes and
 * back by CStructParser from its annotated fields, and the same parser gives the header's byte
 * length, so readHeader(File) and writeHeader(Header, File) work on exactly that many bytes at the
 * start of the file. Block CRCs come from calcBlockCrc, which seeks a RandomAccessFile to each
 * block in turn; calcAllBlockCRC stores them in a Header, and verifyChecksum compares stored
 * values with recomputed ones and returns a Checksum. The time index table is kept as packed
 * 4-byte ints, and readBlockHeader decodes per-block headers from a byte array through the shared
 * blockParser.
 */
package com.torvebex.ecgformats;

import com.torvebex.nativehelper.CStructItem;
import com.torvebex.nativehelper.CStructParser;
import com.torvebex.nativehelper.ReaderFunctions;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Ixratec1
 * Data block:
 * 1. TimeIndexTable
 * 2. EcgData
 * 3. PrimaryEvents
 * 4. UserDefData
 */
public class Ixratec1Format {

    /**
     * Result of verifyChecksum: one flag per data block saying whether its stored CRC matched the
     * recomputed one; isCrcOk is true only when all four flags are true.
     */
    public static class Checksum {
        private final boolean userDefData;
        private final boolean primaryEvents;
        private final boolean timeIndexTable;
        private final boolean ecgData;

        public Checksum(boolean userDefData, boolean primaryEvents, boolean timeIndexTable, boolean ecgData) {
            this.userDefData = userDefData;
            this.primaryEvents = primaryEvents;
            this.timeIndexTable = timeIndexTable;
            this.ecgData = ecgData;
        }

        public boolean isUserDefData() {
            return userDefData;
        }

        public boolean isPrimaryEvents() {
            return primaryEvents;
        }

        public boolean isTimeIndexTable() {
            return timeIndexTable;
        }

        public boolean isEcgData() {
            return ecgData;
        }

        public boolean isCrcOk() {
            return userDefData && primaryEvents && timeIndexTable && ecgData;
        }
    }
    /**
     * Fixed-layout file header that CStructParser reads and writes from the annotated fields, with
     * the position values giving each field's place in that layout; getHeaderLength reports the
     * resulting byte count.
     */
    public static class Header {
        /**
         * Two bytes, the width of a UINT16, which writeHeader(Header, File) leaves out of the
         * header CRC at the end of the serialized header.
         */
        private static final int HEADER_CRC_LENGTH = CStructParser.Type.UINT16.getLength();

        /**
         * Defaults to the v1 identifier, so a newly built Header is written with it; readHeader
         * replaces it with whatever the file holds.
         */
        @CStructItem(type = CStructParser.Type.STRING, stringLength = 32, position = 0)
        private String formatVersion = "Ixratec ECG v1";

        /**
         * Each block is described by an absolute file offset and a byte size; readTimeIndexTable
         * and calcBlockCrc reject pairs that reach outside the file.
         */
        @CStructItem(type = CStructParser.Type.INT32, position = 1)
        private int timeIndexTableOffset;
        @CStructItem(type = CStructParser.Type.INT32, position = 2)
        private int timeIndexTableSize;

        @CStructItem(type = CStructParser.Type.INT32, position = 3)
        private int ecgDataOffset;
        @CStructItem(type = CStructParser.Type.INT32, position = 4)
        private int ecgDataSize;

        @CStructItem(type = CStructParser.Type.INT32, position = 5)
        private int primaryEventsOffset;
        @CStructItem(type = CStructParser.Type.INT32, position = 6)
        private int primaryEventsSize;

        @CStructItem(type = CStructParser.Type.INT32, position = 7)
        private int userDefDataOffset;
        @CStructItem(type = CStructParser.Type.INT32, position = 8)
        private int userDefDataSize;

        @CStructItem(type = CStructParser.Type.INT64, position = 9)
        private long gmtUnixTime;

        @CStructItem(type = CStructParser.Type.INT32, position = 10)
        private int timeZoneOffset;
        @CStructItem(type = CStructParser.Type.INT32, position = 11)
        private int recordDuration;
        @CStructItem(type = CStructParser.Type.INT32, position = 12)
        private int samplingRate;
        @CStructItem(type = CStructParser.Type.INT32, position = 13)
        private int numberOfSamples;

        @CStructItem(type = CStructParser.Type.INT32, position = 14)
        private int unitsPerMv;

        /**
         * UINT16 values are kept in an int because Java's short is signed; the range 0 to 65535
         * fits in an int with no sign trouble.
         */
        @CStructItem(type = CStructParser.Type.UINT16, position = 15)
        private int ecgDataBlockSize;

        @CStructItem(type = CStructParser.Type.UINT16, position = 16)
        private int numberOfLeads;

        @CStructItem(type = CStructParser.Type.STRING, stringLength = 256, position = 17)
        private String leadsId;

        @CStructItem(type = CStructParser.Type.STRING, stringLength = 24, position = 18)
        private String deviceClass;

        @CStructItem(type = CStructParser.Type.STRING, stringLength = 24, position = 19)
        private String deviceNumber;

        @CStructItem(type = CStructParser.Type.STRING, stringLength = 44, position = 20)
        private String recId;

        @CStructItem(type = CStructParser.Type.STRING, stringLength = 44, position = 21)
        private String devId;

        /**
         * The four block CRCs are filled by the calc*CRC methods and compared by the verify*CRC
         * methods; each starts from 0xffff, which is also the value computed for an empty block.
         */
        @CStructItem(type = CStructParser.Type.UINT16, position = 22)
        private int ecgDataCrc;

        @CStructItem(type = CStructParser.Type.UINT16, position = 23)
        private int timeIndexTableCrc;

        @CStructItem(type = CStructParser.Type.UINT16, position = 24)
        private int primaryEventsCrc;

        @CStructItem(type = CStructParser.Type.UINT16, position = 25)
        private int userDefDataCrc;

        @CStructItem(type = CStructParser.Type.INT32, position = 26)
        private int electrodePlacementId;

        /**
         * Carries the last position in the layout; writeHeader(Header, File) computes it over the
         * serialized header minus its final HEADER_CRC_LENGTH bytes.
         */
        @CStructItem(type = CStructParser.Type.UINT16, position = 27)
        private int headerCrc;

        public String getFormatVersion() {
            return formatVersion;
        }

        public void setFormatVersion(String formatVersion) {
            this.formatVersion = formatVersion;
        }

        public int getTimeIndexTableOffset() {
            return timeIndexTableOffset;
        }

        public void setTimeIndexTableOffset(int timeIndexTableOffset) {
            this.timeIndexTableOffset = timeIndexTableOffset;
        }

        public int getTimeIndexTableSize() {
            return timeIndexTableSize;
        }

        public void setTimeIndexTableSize(int timeIndexTableSize) {
            this.timeIndexTableSize = timeIndexTableSize;
        }

        public int getEcgDataOffset() {
            return ecgDataOffset;
        }

        public void setEcgDataOffset(int ecgDataOffset) {
            this.ecgDataOffset = ecgDataOffset;
        }

        public int getEcgDataSize() {
            return ecgDataSize;
        }

        public void setEcgDataSize(int ecgDataSize) {
            this.ecgDataSize = ecgDataSize;
        }

        public int getPrimaryEventsOffset() {
            return primaryEventsOffset;
        }

        public void setPrimaryEventsOffset(int primaryEventsOffset) {
            this.primaryEventsOffset = primaryEventsOffset;
        }

        public int getPrimaryEventsSize() {
            return primaryEventsSize;
        }

        public void setPrimaryEventsSize(int primaryEventsSize) {
            this.primaryEventsSize = primaryEventsSize;
        }

        public int getUserDefDataOffset() {
            return userDefDataOffset;
        }

        public void setUserDefDataOffset(int userDefDataOffset) {
            this.userDefDataOffset = userDefDataOffset;
        }

        public int getUserDefDataSize() {
            return userDefDataSize;
        }

        public void setUserDefDataSize(int userDefDataSize) {
            this.userDefDataSize = userDefDataSize;
        }

        public long getGmtUnixTime() {
            return gmtUnixTime;
        }

        public void setGmtUnixTime(long gmtUnixTime) {
            this.gmtUnixTime = gmtUnixTime;
        }

        public int getTimeZoneOffset() {
            return timeZoneOffset;
        }

        public void setTimeZoneOffset(int timeZoneOffset) {
            this.timeZoneOffset = timeZoneOffset;
        }

        public int getRecordDuration() {
            return recordDuration;
        }

        public void setRecordDuration(int recordDuration) {
            this.recordDuration = recordDuration;
        }

        public int getSamplingRate() {
            return samplingRate;
        }

        public void setSamplingRate(int samplingRate) {
            this.samplingRate = samplingRate;
        }

        public int getNumberOfSamples() {
            return numberOfSamples;
        }

        public void setNumberOfSamples(int numberOfSamples) {
            this.numberOfSamples = numberOfSamples;
        }

        public int getUnitsPerMv() {
            return unitsPerMv;
        }

        public void setUnitsPerMv(int unitsPerMv) {
            this.unitsPerMv = unitsPerMv;
        }

        public int getEcgDataBlockSize() {
            return ecgDataBlockSize;
        }

        public void setEcgDataBlockSize(int ecgDataBlockSize) {
            this.ecgDataBlockSize = ecgDataBlockSize;
        }

        public int getNumberOfLeads() {
            return numberOfLeads;
        }

        public void setNumberOfLeads(int numberOfLeads) {
            this.numberOfLeads = numberOfLeads;
        }

        public String getLeadsId() {
            return leadsId;
        }

        public void setLeadsId(String leadsId) {
            this.leadsId = leadsId;
        }

        public String getDeviceClass() {
            return deviceClass;
        }

        public void setDeviceClass(String deviceClass) {
            this.deviceClass = deviceClass;
        }

        public String getDeviceNumber() {
            return deviceNumber;
        }

        public void setDeviceNumber(String deviceNumber) {
            this.deviceNumber = deviceNumber;
        }

        public String getRecId() {
            return recId;
        }

        public void setRecId(String recId) {
            this.recId = recId;
        }

        public String getDevId() {
            return devId;
        }

        public void setDevId(String devId) {
            this.devId = devId;
        }

        public int getEcgDataCrc() {
            return ecgDataCrc;
        }

        public void setEcgDataCrc(int ecgDataCrc) {
            this.ecgDataCrc = ecgDataCrc;
        }

        public int getHeaderCrc() {
            return headerCrc;
        }

        public void setHeaderCrc(int headerCrc) {
            this.headerCrc = headerCrc;
        }

        public int getTimeIndexTableCrc() {
            return timeIndexTableCrc;
        }

        public void setTimeIndexTableCrc(int timeIndexTableCrc) {
            this.timeIndexTableCrc = timeIndexTableCrc;
        }

        public int getPrimaryEventsCrc() {
            return primaryEventsCrc;
        }

        public void setPrimaryEventsCrc(int primaryEventsCrc) {
            this.primaryEventsCrc = primaryEventsCrc;
        }

        public int getElectrodePlacementId() {
            return electrodePlacementId;
        }

        public void setElectrodePlacementId(int electrodePlacementId) {
            this.electrodePlacementId = electrodePlacementId;
        }

        public int getUserDefDataCrc() {
            return userDefDataCrc;
        }

        public void setUserDefDataCrc(int userDefDataCrc) {
            this.userDefDataCrc = userDefDataCrc;
        }
    }


    /**
     * readBlockHeader reinitialises this parser on each call, so its read position is state shared
     * by every call on this instance.
     */
    private final CStructParser blockParser = new CStructParser();

    /**
     * Serializes header into raw starting at offset and returns that same array; raw needs room
     * for getHeaderLength() bytes after offset.
     */
    public byte[] writeHeader(Header header, byte[] raw, int offset) throws IllegalAccessException {
        CStructParser parser = new CStructParser();
        parser.write(header, Header.class, raw, offset);
        return raw;
    }

    /**
     * Fills the given header in place from raw at offset and returns that same object.
     */
    public Header readHeader(Header header, byte[] raw, int offset) throws IllegalAccessException {
        CStructParser parser = new CStructParser();
        parser.parse(header, Header.class, raw, offset);
        return header;
    }

    public void writeHeader(Header header, File file) throws IllegalAccessException, IOException {
        // Sized from the parser's own byte count, so the buffer matches the Header layout.
        byte[] buf = new byte[getHeaderLength()];
        // Mode rw creates the file if it is absent and does not truncate it, so blocks already
        // written after the header stay in place.
        RandomAccessFile ra = new RandomAccessFile(file, "rw");
        try {
            // The first pass serializes the fields as they stand, giving the bytes the CRC is
            // computed from.
            writeHeader(header, buf, 0);

            // calculate header CRC
            int crc = 0xffff;
            // The trailing HEADER_CRC_LENGTH bytes are left out, so the old headerCrc value does
            // not feed into the new one. Any other field changed later, such as the block CRCs
            // from calcAllBlockCRC, alters these bytes, so block CRCs have to be set before this
            // method runs.
            crc = crc16AddBytes(buf, 0, buf.length - Header.HEADER_CRC_LENGTH, crc);
            header.setHeaderCrc(crc);
            // The second pass writes the same fields again, now including the fresh headerCrc.
            writeHeader(header, buf, 0);
            // The header is always written at file offset 0.
            ra.seek(0);
            ra.write(buf);
        } finally {
            ra.close();
        }
    }

    /**
     * Opens the file, delegates to the RandomAccessFile overload, and closes the file even when
     * the write throws.
     */
    public void writeTimeIndexTable(File file, long offset, int[] index) throws IOException {
        RandomAccessFile ra = new RandomAccessFile(file, "rw");
        try {
            writeTimeIndexTable(ra, offset, index);
        } finally {
            ra.close();
        }
    }

    /**
     * This method writes the array to {@code ra} at position {@code offset}
     */
    public void writeTimeIndexTable(RandomAccessFile ra, long offset, int[] index) throws IOException {
        // Each int becomes 4 little-endian bytes, so index {1, 256} writes 01 00 00 00 00 01 00 00
        // starting at offset. readTimeIndexTable finds the table only through the header's
        // timeIndexTableOffset and timeIndexTableSize, which this method does not touch.
        ra.seek(offset);
        byte[] data = new byte[index.length * 4];
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        for (int i : index) {
            buffer.putInt(i);
        }
        ra.write(buffer.array());
    }


    public int[] readTimeIndexTable(File file) throws IOException, IllegalAccessException {
        // The header is read through its own stream first, to learn the table's offset and size.
        Header header = readHeader(file);
        RandomAccessFile ra = new RandomAccessFile(file, "r");
        try {
            return readTimeIndexTable(ra, header);
        } finally {
            ra.close();
        }

    }

    public int[] readTimeIndexTable(RandomAccessFile ra, Header header) throws IOException {
        long offset = header.getTimeIndexTableOffset();
        int size = header.getTimeIndexTableSize();
        // Bounds are checked before the array is allocated, so a negative or oversized size from a
        // damaged header fails with an IOException rather than building a huge or negative-length
        // array.
        checkBlockBounds(offset, size, ra);
        byte[] data = new byte[size];
        ra.seek(offset);
        ra.read(data);
        // Integer division drops any trailing bytes: a size of 10 gives 2 entries taken from bytes
        // 0 to 7.
        int[] table = new int[size / 4];
        for (int i = 0; i < table.length; i++) {
            // Entry i is decoded from bytes i*4 to i*4+3 of the block.
            table[i] = ReaderFunctions.readInt32(data, i * 4);
        }
        return table;    }





    private Header setTestValues(Header header) {
        header.setTimeIndexTableOffset(1);
        header.setTimeIndexTableSize(2);
        header.setEcgDataOffset(3);
        header.setEcgDataSize(4);
        header.setPrimaryEventsOffset(5);
        header.setPrimaryEventsSize(6);
        header.setUserDefDataOffset(7);
        header.setUserDefDataSize(8);
        header.setGmtUnixTime(9L);
        header.setTimeZoneOffset(10);
        header.setRecordDuration(11);
        header.setSamplingRate(12);
        header.setNumberOfSamples(13);
        header.setUnitsPerMv(14);
        header.setEcgDataBlockSize(15);
        header.setNumberOfLeads(16);
        header.setDevId("DevID goes here!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        header.setEcgDataCrc(17);
        header.setTimeIndexTableCrc(18);
        header.setPrimaryEventsCrc(19);
        header.setUserDefDataCrc(20);
        header.setHeaderCrc(21);
        return header;
    }



    /**
     * Fills all four block CRC fields of header from the file's current contents and returns that
     * same header. The file is opened read-only and nothing is written, so storing the values
     * takes a later writeHeader(Header, File), which also recomputes headerCrc over them.
     */
    public Header calcAllBlockCRC(Header header, File file) throws IOException {
        RandomAccessFile ra = null;
        try {
            ra = new RandomAccessFile(file, "r");
            // Each calc call seeks on its own, so the order of these four calls does not change
            // the results.
            calcEcgDataCRC(header, ra);
            calcTimeIndexTableCRC(header, ra);
            calcPrimaryEventsCRC(header, ra);
            calcUserDefDataCRC(header, ra);
        } finally {
            if (ra != null) {
                ra.close();
            }
        }
        return header;
    }

    /**
     * WARNING: This method modifies internal structure of {@code ra}!
     */
    public int calcUserDefDataCRC(Header header, RandomAccessFile ra) throws IOException {
        // Overwrites the stored value; a size of zero or less yields 0xffff without reading the
        // file.
        header.userDefDataCrc = calcBlockCrc(header.userDefDataOffset, header.userDefDataSize, ra);
        return header.userDefDataCrc;
    }

    /**
     * WARNING: This method modifies internal structure of {@code ra}!
     */
    public int calcPrimaryEventsCRC(Header header, RandomAccessFile ra) throws IOException {
        // Same pattern as calcUserDefDataCRC, using the primary events offset and size.
        header.primaryEventsCrc = calcBlockCrc(header.primaryEventsOffset, header.primaryEventsSize, ra);
        return header.primaryEventsCrc;
    }

    /**
     * WARNING: This method modifies internal structure of {@code ra}!
     */
    public int calcTimeIndexTableCRC(Header header, RandomAccessFile ra) throws IOException {
        // Same pattern, using the time index table offset and size.
        header.timeIndexTableCrc = calcBlockCrc(header.timeIndexTableOffset, header.timeIndexTableSize, ra);
        return header.timeIndexTableCrc;
    }

    /**
     * WARNING: This method modifies internal structure of {@code ra}!
     */
    public int calcEcgDataCRC(Header header, RandomAccessFile ra) throws IOException {
        // Same pattern, using the ECG data offset and size.
        header.ecgDataCrc = calcBlockCrc(header.ecgDataOffset, header.ecgDataSize, ra);
        return header.ecgDataCrc;
    }

    /**
     * WARNING: This method modifies internal structure of {@code ra}!
     */
    public boolean verifyUserDefDataCRC(Header header, RandomAccessFile ra) throws IOException {
        // True when the recomputed CRC equals the stored one; an empty block matches only if
        // 0xffff was stored.
        return header.userDefDataCrc == calcBlockCrc(header.userDefDataOffset, header.userDefDataSize, ra);
    }

    /**
     * WARNING: This method modifies internal structure of {@code ra}!
     */
    public boolean verifyPrimaryEventsCRC(Header header, RandomAccessFile ra) throws IOException {
        return header.primaryEventsCrc == calcBlockCrc(header.primaryEventsOffset, header.primaryEventsSize, ra);
    }

    /**
     * WARNING: This method modifies internal structure of {@code ra}!
     */
    public boolean verifyTimeIndexTableCRC(Header header, RandomAccessFile ra) throws IOException {
        return header.timeIndexTableCrc == calcBlockCrc(header.timeIndexTableOffset, header.timeIndexTableSize, ra);
    }

    /**
     * WARNING: This method modifies internal structure of {@code ra}!
     */
    public boolean verifyEcgDataCRC(Header header, RandomAccessFile ra) throws IOException {
        return header.ecgDataCrc == calcBlockCrc(header.ecgDataOffset, header.ecgDataSize, ra);
    }

    /**
     * The file is opened twice: readHeader(File) uses its own stream for the header, while ra is
     * shared by the four verify calls, each of which moves its position.
     */
    public Checksum verifyChecksum(File file) throws IOException, IllegalAccessException {
        RandomAccessFile ra = new RandomAccessFile(file, "r");
        try {
            Header header = readHeader(file);
            // Argument order matches the Checksum constructor: user data, primary events, time
            // index table, ECG data. A bounds or end-of-file failure in any block comes back as an
            // IOException rather than a false flag.
            return new Checksum(
                    verifyUserDefDataCRC(header, ra),
                    verifyPrimaryEventsCRC(header, ra),
                    verifyTimeIndexTableCRC(header, ra),
                    verifyEcgDataCRC(header, ra));
        } finally {
            ra.close();
        }
    }

    /**
     * WARNING: This method modifies internal structure of {@code ra}!
     */
    public int calcBlockCrc(int fileOffset, int blockSize, RandomAccessFile ra) throws IOException {
        // 0xffff is the starting value for every block CRC and the result for a blockSize of zero
        // or less, which also skips the bounds check and the seek.
        int crc = 0xffff;
        if (blockSize > 0) {
            checkBlockBounds(fileOffset, blockSize, ra);
            ra.seek(fileOffset);

            // The buffer holds the whole block, so the loop below runs once with length equal to
            // blockSize; memory use grows with the block size.
            byte[] buffer = new byte[blockSize];
            int read = 0;
            do {
                int sub = blockSize - read;
                int length;
                if (sub < buffer.length) {
                    length = sub;
                } else {
                    length = buffer.length;
                }
                // readBuf either fills exactly length bytes or throws EOFException, so the CRC
                // never takes in stale buffer bytes.
                read += readBuf(ra, buffer, length);
                crc = crc16AddBytes(buffer, 0, length, crc);
            } while (read < blockSize);
        }
        return crc;
    }

    /**
     * RandomAccessFile.read may return fewer bytes than asked for, so this loops until length
     * bytes have arrived and then returns length; a read of -1 means the file ended first and
     * throws EOFException.
     */
    private int readBuf(RandomAccessFile ra, byte[] buf, int length) throws IOException {
        int len = 0;
        do {
            int n = ra.read(buf, len, length-len);
            if (n < 0) {
                throw new EOFException("Unexpected end of file");
            }
            len += n;
        } while (len < length);
        return len;
    }

    private static void checkBlockBounds(long offset, int size, RandomAccessFile ra) throws IOException {
        // offset is a long, so offset + size cannot overflow an int. For example, offset 90 and
        // size 20 on a 100-byte file gives 110, which is more than 100, so it throws.
        if (offset < 0 || size < 0 || offset + size > ra.length()) {
            throw new IOException("Block out of file bounds: offset=" + offset + ", size=" + size);
        }
    }

    /**
     * Reads exactly getHeaderLength() bytes from the start of the file, looping over short reads;
     * a shorter file throws EOFException. The stream is closed before parsing, so a parse failure
     * leaves no file open.
     */
    public Header readHeader(File file) throws IllegalAccessException, IOException {
        byte[] buf = new byte[getHeaderLength()];
        Header header = new Header();
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            int read = 0;
            do {
                int n = in.read(buf, read, buf.length - read);
                if (n < 0) {
                    throw new EOFException("Unexpected end of file");
                }
                read += n;
            } while (read < buf.length);
        } finally {
            if (in != null) {
                in.close();
            }
        }
        readHeader(header, buf, 0);
        return header;
    }

    /**
     * Asks the parser to measure the Header layout on every call, without caching the result.
     */
    public int getHeaderLength() {
        CStructParser parser = new CStructParser();
        return parser.countBytes(Header.class);
    }


    public static class BlockHeader {
        /**
         * Eight comma-separated types that readBlockHeader consumes in order, one per readNextInt
         * call, so the assignments there must keep the same order as this string.
         */
        public static final String STRUCTURE = "uint16,int16,int32,int32,int16,char,char,int16";
        private int crc;
        private int blockSize;
        private int blockNumber;
        private int startSampleNum;
        private int samplesInBlock;
        private int numberOfChannels;
        private int dataFormat;
        private int leadOffStatus;

        public int getCrc() {
            return crc;
        }

        public void setCrc(int crc) {
            this.crc = crc;
        }

        public int getBlockSize() {
            return blockSize;
        }

        public void setBlockSize(int blockSize) {
            this.blockSize = blockSize;
        }

        public int getBlockNumber() {
            return blockNumber;
        }

        public void setBlockNumber(int blockNumber) {
            this.blockNumber = blockNumber;
        }

        public int getStartSampleNum() {
            return startSampleNum;
        }

        public void setStartSampleNum(int startSampleNum) {
            this.startSampleNum = startSampleNum;
        }

        public int getSamplesInBlock() {
            return samplesInBlock;
        }

        public void setSamplesInBlock(int samplesInBlock) {
            this.samplesInBlock = samplesInBlock;
        }

        public int getNumberOfChannels() {
            return numberOfChannels;
        }

        public void setNumberOfChannels(int numberOfChannels) {
            this.numberOfChannels = numberOfChannels;
        }

        public int getDataFormat() {
            return dataFormat;
        }

        public void setDataFormat(int dataFormat) {
            this.dataFormat = dataFormat;
        }

        public int getLeadOffStatus() {
            return leadOffStatus;
        }

        public void setLeadOffStatus(int leadOffStatus) {
            this.leadOffStatus = leadOffStatus;
        }
    }

    /**
     * Decodes a block header from data at offset into the given object and returns it;
     * blockParser.init points the shared parser at this array and offset before the reads.
     */
    public BlockHeader readBlockHeader(byte[] data, int offset, BlockHeader header) {
        blockParser.init(BlockHeader.STRUCTURE, data, offset);

        header.crc = blockParser.readNextInt();
        header.blockSize = blockParser.readNextInt();
        header.blockNumber = blockParser.readNextInt();
        header.startSampleNum = blockParser.readNextInt();
        header.samplesInBlock = blockParser.readNextInt();
        header.numberOfChannels = blockParser.readNextInt();
        header.dataFormat = blockParser.readNextInt();
        header.leadOffStatus = blockParser.readNextInt();
        return header;
    }

    /**
     * Folds buf[offset] up to, but not including, buf[length] into crc one byte at a time; with
     * offset 0, length is the byte count.
     */
    private int crc16AddBytes(byte[] buf, int offset, int length, int crc) {
        int calculated = crc;
        for (int i = offset; i < length; i++) {
            calculated = crc16AddByte(buf[i], calculated);
        }
        return calculated;
    }

    private int crc16AddByte(byte b, int crc) {
        // Widening a Java byte keeps its sign, so the mask turns -1 into 255 before it is mixed
        // in.
        int unsigned = b;
        unsigned = unsigned & 0xff;
        unsigned = unsigned ^ (crc & 0xffff);             // XOR'ed with the current 16 bit hash
        unsigned = ((((unsigned << 8) & 0xffff) | (unsigned >> 8 & 0xffff)));       // swap high and low byte
        // Worked example for byte 0x00 and crc 0xffff: after the XOR and the byte swap the value
        // is 0xffff, this step gives 0x0fff, the next step leaves it unchanged because 0x0fff
        // shifted right by 12 is 0, and the last step XORs in 0x0078 to give 0x0f87.
        unsigned = unsigned ^ ((unsigned & 0xff00) << 4 & 0xffff);
        unsigned = unsigned ^ (((unsigned >> 8) >> 4) & 0xffff);
        unsigned = unsigned ^ ((0xffff & ((unsigned & 0xff00) >> 5)));
        // Each step is masked to 16 bits, so the result stays within 0 to 0xffff and fits the
        // UINT16 CRC fields of Header.
        return unsigned;
    }
}
