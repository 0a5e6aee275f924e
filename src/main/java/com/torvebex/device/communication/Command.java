/*
 * Maps each device command to a pair of byte operation codes: the code sent in the request and the
 * code expected in the reply. Callers read both through getCommand and getResponse.
 */
package com.torvebex.device.communication;

public enum Command {

    SET_DEVICE_ID(0x10, 0x12),
    GET_DEVICE_ID(0x11, 0x12),
    SET_AC_FILTER_FREQUENCY(0x76, 0x77),
    SET_DEVICE_CONFIGURATION(0x19, 0x1A),
    /**
     * Uses the same two codes as SET_DEVICE_CONFIGURATION, so only the constant, not the bytes,
     * tells these two apart.
     */
    GET_DEVICE_CONFIGURATION(0x19, 0x1A),
    SET_CABLE_CONNECTION_MAP(0x1B, 0x1D),
    GET_CABLE_CONNECTION_MAP(0x1C, 0x1D),
    GET_FIRMWARE_VERSION(0x13, 0x14),
    SET_ECG_CALIBRATION(0x20, 0x22),
    GET_ECG_CALIBRATION(0x21, 0x22),
    SET_VOLTMETER_CALIBRATION(0x23, 0x25),
    GET_VOLTMETER_CALIBRATION(0x24, 0x25),
    SET_LEAD_SYSTEM(0x26, 0x28),
    GET_LEAD_SYSTEM(0x27, 0x28),
    SET_BEE_DATE_TIME(0x15, 0x17),
    GET_BEE_DATE_TIME(0x16, 0x17),
    GET_SHORT_DEVICE_STATUS(0x18, 0x19),
    GET_DEVICE_STATUS(0x29, 0x2A),
    GET_PRIMARY_RECORD_INFO(0x3A, 0x3B),
    /**
     * Request and response codes are equal here, as in ECG_DATA_BLOCK, KEY_PRESS and a few other
     * entries.
     */
    GET_DEVICE_MEMORY_DUMP(0x3C, 0x3C),
    ECG_DATA_BLOCK(0x22, 0x22),
    SET_MONITORING_MODE(0x20, 0x21),
    START_ECG_RECORDING(0x40, 0x42),
    STOP_ECG_RECORDING(0x41, 0x42),
    ERASE_INTERNAL_FLASH(0x48, 0x52),
    CLEAR_UNREAD_RECORD_FLAG(0x49, 0x51),
    GET_UNREAD_RECORD_FLAG(0x50, 0x51),
    GET_LEAD_OFF_INFO(0x54, 0x42),
    SET_PATIENT_HASH(0x55, 0x57),
    GET_PATIENT_HASH(0x56, 0x57),
    LOW_VOLTAGE(0x43, 0x43),
    KEY_PRESS(0x44, 0x44),
    START_SELF_TEST(0x45, 0x46),
    GET_ECG_PARAMETERS(0x73, 0x75),

    START_READING_RECORD(0x60, 0x61),
    STOP_READING_RECORD(0x62, 0x63),
    ECG_HOLTER_BLOCK(0x66, 0x66),

    SET_UPLOAD_MODE(0x71, 0x71), 
    SET_MONITORING_TIME(0x30, 0x32)
    ;

    /**
     * The casts keep the low eight bits. Every code listed is below 0x80, so none turns negative;
     * for example, 0x77 stays 119.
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
