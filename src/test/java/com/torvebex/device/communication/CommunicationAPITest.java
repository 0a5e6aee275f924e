/*
 * Connects to the simulated device over Bluetooth and wraps that link in a started
 * CommunicationProcessor and a CommunicationAPI. It checks that the stop cause after an erase is
 * read as an unsigned byte, and that setting the device time also stores the default time zone's
 * offset. The connection and processor are kept in fields so that @After can stop and close them.
 */
package com.torvebex.device.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torvebex.bluetooth.BTManager;
import com.torvebex.device.Device;
import com.torvebex.device.communication.bean.BeeTime;
import com.torvebex.device.communication.bean.DeviceStatus;
import com.torvebex.stubs.HostRunner;
import com.torvebex.stubs.device.SimulatedDevice;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.IOException;
import java.util.TimeZone;

/**
 * CommunicationProcessor and CommunicationAPI over a Bluetooth connection to the simulated device,
 * joined as DeviceManager joins them.
 */
@RunWith(HostRunner.class)
public class CommunicationAPITest {

    private Connection connection;
    private CommunicationProcessor processor;

    /**
     * Attaches the device before connecting, and starts the processor before the API sends
     * anything through it.
     */
    private CommunicationAPI connect() throws Exception {
        SimulatedDevice.attach();
        connection = BTManager.connectDevice(new Device(SimulatedDevice.BT_NAME, SimulatedDevice.MAC, "BT", true), null);
        processor = new CommunicationProcessor(connection);
        processor.start();
        return new CommunicationAPI(processor);
    }

    @After
    public void disconnect() throws IOException {
        // The null checks cover tests that failed before connect finished. The processor stops
        // before its connection is closed.
        if (processor != null) {
            processor.stop();
        }
        if (connection != null) {
            connection.close();
        }
    }

    @Test
    public void erasedMemoryGivesTheUnsignedStopCause() throws Exception {
        CommunicationAPI api = connect();
        assertTrue(api.eraseMemory());
        // the stop cause byte 0xFF must arrive unsigned
        assertEquals(DeviceStatus.CLEAN_MEMORY, api.getShortDeviceStatus().getRecordStopCause());
    }

    @Test
    public void setsDeviceTimeAndZone() throws Exception {
        CommunicationAPI api = connect();
        TimeZone zone = TimeZone.getDefault();
        try {
            // GMT+05:30 is 330 minutes, or 19,800,000 ms, which is the offset the device must
            // report.
            TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:30"));
            assertTrue(api.setBeeTime());
            BeeTime time = api.getBeeTime();
            assertEquals(330 * 60 * 1000, time.getTimeZoneOffset());
            // The device time must be within 2 s of now.
            assertEquals(System.currentTimeMillis(), time.getTime().getTime(), 2000);
        } finally {
            // The default time zone is JVM-wide, so it is restored for later tests.
            TimeZone.setDefault(zone);
        }
    }
}
