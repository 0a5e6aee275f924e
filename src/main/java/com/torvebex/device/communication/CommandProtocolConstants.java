/*
 * Lays out the fixed frame header: checksum at bytes 0 and 1, operation code at byte 2, message
 * number at byte 3, and data length at bytes 4 and 5.
 */
package com.torvebex.device.communication;

public final class CommandProtocolConstants {

    private CommandProtocolConstants() {
    }

    public static final int CHECKSUM_POSITION = 0;
    public static final int CHECKSUM_LENGTH = 2;
    public static final int DATA_LENGTH_POSITION = 4;
    public static final int DATA_LENGTH_LENGTH = 2;
    public static final int MESSAGE_NUMBER_POSITION = 3;
    public static final int MESSAGE_NUMBER_LENGTH = 1;
    public static final int OPERATION_CODE_POSITION = 2;
    public static final int OPERATION_CODE_LENGTH = 1;
    /**
     * 2 + 2 + 1 + 1 gives 6, so the payload begins at offset 6, which FAILED_COMMAND_RESPONSE_POS
     * reuses.
     */
    public static final int HEADER_LENGTH = CHECKSUM_LENGTH + DATA_LENGTH_LENGTH + MESSAGE_NUMBER_LENGTH + OPERATION_CODE_LENGTH;

    public static final byte BAD_COMMAND_OPERATION_CODE = -6;
    public static final int FAILED_COMMAND_RESPONSE_POS = CommandProtocolConstants.HEADER_LENGTH;
}
