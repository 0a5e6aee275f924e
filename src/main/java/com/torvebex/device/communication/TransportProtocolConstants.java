/*
 * Byte values and offsets of the transport frame that Transporter builds and parses: a start byte,
 * type, opcode, two-byte length, checksum, payload and end byte.
 */
package com.torvebex.device.communication;

public final class TransportProtocolConstants {
    public static final byte START_DELIMITER = 0x02;
    public static final byte REQUEST_TYPE = 0x52; //R
    public static final byte RESPONSE_TYPE = 0x42; //B
    public static final byte RESPONSE_TYPE_OPT = 0x72; //r
    public static final byte CONFIRM_TYPE = 0x43; //C
    public static final byte INDICATION_TYPE = 0x69; //i
    public static final byte END_DELIMITER = 0x3;
    public static final int START_DELIMITER_POSITION = 0;
    public static final int REQUEST_TYPE_POSITION = 1;
    public static final int OPERATION_CODE_POSITION = 2;
    public static final int DATA_LENGTH_POSITION = 3;
    public static final int CHECKSUM_POSITION = 5;
    public static final int DATA_POSITION = 6;
    /**
     * Counts six header bytes plus the end delimiter, so a full frame is the payload length plus
     * 7; CommunicationProcessor's inner header uses one less.
     */
    public static final int HEADER_LENGTH = 7;
    public static final byte DEFAULT_OPERATION_CODE = (byte)0xFC;

    private TransportProtocolConstants() {
    }
}
