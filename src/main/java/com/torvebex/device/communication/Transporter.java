/*
 * Frames outgoing payloads and extracts incoming payloads over a Connection's streams. A frame is
 * start byte 0x02, a type byte, an opcode, a little-endian two-byte length, a one-byte additive
 * checksum over bytes 1-4, the payload, and end byte 0x03. readNext keeps its position in
 * dataReadLeft between calls, so a payload longer than the caller's buffer arrives over several
 * calls. The next frame is searched for only after the current payload is used up. Writes always
 * use type 'R' and a fixed opcode.
 */
package com.torvebex.device.communication;

import com.torvebex.log.AppLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class Transporter {

    public static final int DEFAULT_BUFFER_SIZE = 1024;
    private Connection connection;
    private byte[] outputBuffer;
    /**
     * Holds the last header read; once its checksum passes, bytes 3-4 give the payload length.
     */
    private byte[] inputBuffer;
    /**
     * Payload bytes of the current frame not yet delivered; zero means the next read starts a new
     * frame.
     */
    private int dataReadLeft;

    public Transporter(Connection connection) {
        this(connection, DEFAULT_BUFFER_SIZE);
    }

    public Transporter(Connection connection, int bufferLength) {
        this.connection = connection;
        outputBuffer = new byte[bufferLength];
        inputBuffer = new byte[bufferLength];
    }

    /**
     * Reads the payload of the next frame (or the rest of the current one) into the buffer.
     *
     * @param buf target buffer
     * @return number of bytes read, negative at end of stream
     * @throws java.io.IOException
     */
    public int readNext(byte[] buf) throws IOException {
        return readNext(buf, 0, buf.length);
    }

    /**
     * A frame whose header checksum fails is skipped and the search starts over; only header bytes
     * are checked, never the payload.
     */
    public int readNext(byte[] buf, int startIndex, int length) throws IOException {
        InputStream inputStream = connection.getInputStream();
        if (inputStream == null) {
            throw new IOException("Connection lost");
        }
        boolean crcCorrect = true;
        do {
            crcCorrect = true;
            if (dataReadLeft <= 0) {
                Arrays.fill(inputBuffer, (byte) 0);
                // findFrameStart leaves the start and type bytes at indexes 0 and 1 and returns 2,
                // so the read that follows fills bytes 2-5 with the opcode, length and checksum.
                int readDataLength = findFrameStart(inputStream, inputBuffer);
                if (readDataLength < 0) {
                    return readDataLength;
                }
                int headerStartIndex = readDataLength;
                readDataLength = readData(inputStream, inputBuffer, headerStartIndex, TransportProtocolConstants.HEADER_LENGTH - readDataLength - 1);
                if (readDataLength < 0) {
                    return readDataLength;
                }
                crcCorrect = isChecksumCorrect(inputBuffer, TransportProtocolConstants.REQUEST_TYPE_POSITION, TransportProtocolConstants.CHECKSUM_POSITION);
                if (!crcCorrect) {
                    AppLogger.f("readNext checksum incorrect", 1, true);
                }
            }
        }
        while (!crcCorrect);
        // Caps the read at what the frame still holds. Example: a 700-byte payload read into 512
        // bytes gives 512 with 188 left, and the next call asking for 188 finishes it; a 10-byte
        // payload asked for with 512 gives 10 and leaves 0.
        if (dataReadLeft > 0) {
            dataReadLeft -= length;
            if (dataReadLeft < 0) {
                length += dataReadLeft;
                dataReadLeft = 0;
            }
        }
        else {
            dataReadLeft = readLength(inputBuffer, TransportProtocolConstants.DATA_LENGTH_POSITION);
            dataReadLeft -= length;
            if (dataReadLeft < 0) {
                length += dataReadLeft;
                dataReadLeft = 0;
            }
        }

        // The end delimiter after the payload is not read here, and the next frame search skips
        // it. A zero-length payload returns 0 rather than a negative value.
        return readData(inputStream, buf, startIndex, length);
    }

    /**
     * Scans byte by byte for 0x02 followed by 'B' or 'R'; other type bytes defined in the
     * constants are treated as noise. Returns the number of header bytes now in the buffer, or a
     * negative value at end of stream.
     */
    private int findFrameStart(InputStream is, byte[] buffer) throws IOException {
        int bufferWriteIndex = 0;
        while (true) {
            if (buffer[0] == TransportProtocolConstants.START_DELIMITER) {
                if ((buffer[1] == TransportProtocolConstants.RESPONSE_TYPE
                        || buffer[1] == TransportProtocolConstants.REQUEST_TYPE)) {

                    return TransportProtocolConstants.OPERATION_CODE_POSITION;
                }
                // A type byte just read that is not accepted drops its start byte; the type byte
                // is scanned again, as it may be a start delimiter itself.
                if (bufferWriteIndex == 1) {
                    buffer[0] = buffer[1];
                }
                bufferWriteIndex = buffer[0] == TransportProtocolConstants.START_DELIMITER ? 1 : 0;
            }
            else {
                bufferWriteIndex = 0;
            }
            int readsign = is.read();
            if (readsign < 0) {
                return readsign;
            }
            buffer[bufferWriteIndex] = (byte) readsign;
        }
    }

    /**
     * Loops until exactly length bytes are read, because one stream read may return fewer. End of
     * stream returns the negative value even if some bytes have already arrived.
     */
    private int readData(InputStream is, byte[] buf, int bufferOffset, int length) throws IOException {
        int totalReadLength = 0;
        while (totalReadLength < length) {
            int readLength = is.read(buf, bufferOffset + totalReadLength, length - totalReadLength);
            if (readLength < 0) {
                return readLength;
            }
            totalReadLength += readLength;
        }
        return totalReadLength;
    }

    /**
     * Builds the whole frame in the shared outputBuffer, so writes must not overlap;
     * CommunicationProcessor serializes them through its synchronized send. The checksum is
     * written before the payload is copied because it covers only bytes 1-4.
     */
    public void write(byte[] buf, int offset, int length) throws IOException {
        int fullFrameLength = length + TransportProtocolConstants.HEADER_LENGTH;
        outputBuffer = ensureCapacity(outputBuffer, fullFrameLength);
        outputBuffer[TransportProtocolConstants.START_DELIMITER_POSITION] = TransportProtocolConstants.START_DELIMITER;
        outputBuffer[TransportProtocolConstants.REQUEST_TYPE_POSITION] = TransportProtocolConstants.REQUEST_TYPE;
        // Every outgoing frame carries this fixed opcode, and any command opcode travels inside
        // the payload.
        outputBuffer[TransportProtocolConstants.OPERATION_CODE_POSITION] = TransportProtocolConstants.DEFAULT_OPERATION_CODE;
        writeLength(outputBuffer, TransportProtocolConstants.DATA_LENGTH_POSITION, length);
        writeCheckSum(outputBuffer, TransportProtocolConstants.REQUEST_TYPE_POSITION, TransportProtocolConstants.CHECKSUM_POSITION);
        System.arraycopy(buf, offset, outputBuffer, TransportProtocolConstants.DATA_POSITION, length);
        outputBuffer[TransportProtocolConstants.DATA_POSITION + length] = TransportProtocolConstants.END_DELIMITER;
        writeFrame(outputBuffer, 0, fullFrameLength, connection.getOutputStream());
    }

    public void write(byte[] buf) throws IOException {
        write(buf, 0, buf.length);
    }

    private void writeLength(byte[] buffer, int offset, int length) {
        buffer[offset] = (byte) length;
        buffer[offset + 1] = (byte) (length >> 8);
    }

    private int readLength(byte[] buffer, int offset) {
        int length = buffer[offset] & 0x00FF;
        return (length | (buffer[offset + 1] & 0x00FF) << 8);
    }

    private void writeCheckSum(byte[] buffer, int checksumStart, int checksumOffset) {
        buffer[checksumOffset] = calcChecksum(buffer, checksumStart, checksumOffset);
    }

    private synchronized void writeFrame(byte[] buffer, int startIndex, int length, OutputStream os) throws IOException {
        os.write(buffer, startIndex, length);
        os.flush();
    }

    /**
     * Sums the bytes from fromOffset up to but not including size as unsigned values, wrapping
     * modulo 256. Example: 'R' 0x52, opcode 0xFC, length bytes 3 and 0 sum to 337, which is stored
     * as 0x51.
     */
    private byte calcChecksum(byte[] buffer, int fromOffset, int size) {
        byte checkSum = 0;
        for (int i = fromOffset; i < size; i++) {
            int buffCurrent = buffer[i];
            if (buffCurrent < 0) buffCurrent = buffCurrent + 256;
            checkSum += buffCurrent;
            if (checkSum < 0) checkSum += 256;
        }
        return checkSum;
    }

    private boolean isChecksumCorrect(byte[] buffer, int fromOffset, int size) {
        return buffer[size] == calcChecksum(buffer, fromOffset, size);
    }

    /**
     * Replaces a buffer that is too small without copying it, which is enough because write
     * rewrites every byte of the frame.
     */
    private byte[] ensureCapacity(byte[] buffer, int dataLength) {
        if (buffer.length < dataLength) {
            return new byte[Math.max(buffer.length * 2, dataLength)];
        }
        return buffer;
    }

    public int getDataReadLeft() {
        return dataReadLeft;
    }

    /**
     * Sends the single byte 0x04 outside any frame; it is not a start delimiter, so findFrameStart
     * would pass over it. Returns false when there is no output stream.
     */
    public boolean writeFictionData() throws IOException {
        OutputStream os = connection.getOutputStream();
        if (os == null) {
            return false;
        }
        byte[] data = {TransportProtocolConstants.END_DELIMITER + 1};
        writeFrame(data, 0, data.length, os);
        return true;
    }
}
