package com.torvebex.device.communication;

/**
 * Each constant pairs the opcode sent to the device with the opcode its reply carries. Several
 * commands share a response opcode (for example 0x42 for both recording commands and
 * GET_LEAD_OFF_INFO), so a response opcode alone cannot identify its command.
 */
public enum Command {

    SET_DEVICE_ID(0x10, 0x12),
    GET_DEVICE_ID(0x11, 0x12),
    SET_AC_FILTER_FREQUENCY(0x76, 0x77),
    SET_DEVICE_CONFIGURATION((byte) 0x19, (byte) 0x1A),
    /**
     * Same request and response opcodes as SET_DEVICE_CONFIGURATION; the two constants differ only
     * by name.
     */
    GET_DEVICE_CONFIGURATION((byte) 0x19, (byte) 0x1A),
    SET_CABLE_CONNECTION_MAP((byte) 0x1B, (byte) 0x1D),
    GET_CABLE_CONNECTION_MAP((byte) 0x1C, (byte) 0x1D),
    GET_FIRMWARE_VERSION((byte) 0x13, (byte) 0x14),
    SET_ECG_CALIBRATION((byte) 0x20, (byte) 0x22),
    GET_ECG_CALIBRATION((byte) 0x21, (byte) 0x22),
    SET_VOLTMETER_CALIBRATION((byte) 0x23, (byte) 0x25),
    GET_VOLTMETER_CALIBRATION((byte) 0x24, (byte) 0x25),
    SET_LEAD_SYSTEM((byte) 0x26, (byte) 0x28),
    GET_LEAD_SYSTEM((byte) 0x27, (byte) 0x28),
    SET_BEE_DATE_TIME((byte) 0x15, (byte) 0x17),
    GET_BEE_DATE_TIME((byte) 0x16, (byte) 0x17),
    GET_SHORT_DEVICE_STATUS((byte) 0x18, (byte) 0x19),
    GET_DEVICE_STATUS((byte) 0x29, (byte) 0x2A),
    GET_PRIMARY_RECORD_INFO((byte) 0x3A, (byte) 0x3B),
    GET_DEVICE_MEMORY_DUMP((byte) 0x3C, (byte) 0x3C),
    /**
     * Request and response opcodes are equal here, as for LOW_VOLTAGE, KEY_PRESS and the holter
     * block.
     */
    ECG_DATA_BLOCK((byte) 0x22, (byte) 0x22),
    SET_MONITORING_MODE((byte) 0x20, (byte) 0x21),
    START_ECG_RECORDING((byte) 0x40, (byte) 0x42),
    STOP_ECG_RECORDING((byte) 0x41, (byte) 0x42),
    ERASE_INTERNAL_FLASH((byte) 0x48, (byte) 0x52),
    CLEAR_UNREAD_RECORD_FLAG((byte) 0x49, (byte) 0x51),
    GET_UNREAD_RECORD_FLAG((byte) 0x50, (byte) 0x51),
    GET_LEAD_OFF_INFO((byte) 0x54, (byte) 0x42),
    SET_PATIENT_HASH((byte) 0x55, (byte) 0x57),
    GET_PATIENT_HASH((byte) 0x56, (byte) 0x57),
    LOW_VOLTAGE((byte) 0x43, (byte) 0x43),
    KEY_PRESS((byte) 0x44, (byte) 0x44),
    START_SELF_TEST((byte) 0x45, (byte) 0x46),
    GET_ECG_PARAMETERS((byte) 0x73, (byte) 0x75),

    START_READING_RECORD((byte) 0x60, (byte) 0x61),
    STOP_READING_RECORD((byte) 0x62, (byte) 0x63),
    ECG_HOLTER_BLOCK((byte) 0x66, (byte) 0x66),

    SET_UPLOAD_MODE((byte) 0x71, (byte) 0x71), 
    SET_MONITORING_TIME((byte) 0x30, (byte) 0x32)
    ;

    /**
     * Arguments are ints so hex literals above 0x7F need no cast; both are narrowed to byte, so
     * only the low eight bits are kept.
     */
    Command(int commandOperationCode, int responseOperationCode) {
        this.command = (byte)commandOperationCode;
        this.response = (byte)responseOperationCode;
    }

    private byte command;
    private byte response;

    public byte getCommand() {
        return command;
    }

    public byte getResponse() {
        return response;
    }
}
