/*
 * Holds the byte values 0 to 3 for the monitoring modes as constants in a class that cannot be
 * instantiated.
 */
package com.torvebex.device.communication;

public final class CommandData {

    private CommandData() {
    }

    public static final byte STOP_MONITORING_MODE = 0;
    public static final byte START_SAW_MONITORING_MODE = 1;
    public static final byte START_TEST_MONITORING_MODE = 2;
    public static final byte START_ECG_MONITORING_MODE = 3;
}
