package com.torvebex.device.communication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torvebex.bluetooth.BTManager;
import com.torvebex.device.Device;
import com.torvebex.device.communication.bean.BeeTime;
import com.torvebex.device.communication.bean.DeviceStatus;
import com.torvebex.device.communication.bean.EcgParameters;
import com.torvebex.device.communication.bean.RecordStatus;
import com.torvebex.stubs.HostRunner;
import com.torvebex.stubs.device.SimulatedDevice;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.TimeZone;

/**
 * CommunicationProcessor and CommunicationAPI over a Bluetooth connection to the simulated device,
 * joined as DeviceManager joins them.
 */
@RunWith(HostRunner.class)
public class CommunicationAPITest {

    private Connection connection;
    private CommunicationProcessor processor;

    private CommunicationAPI connect(Connection link) {
        connection = link;
        processor = new CommunicationProcessor(connection);
        processor.start();
        return new CommunicationAPI(processor);
    }

    private Connection bluetooth() throws Exception {
        SimulatedDevice.attach();
        return BTManager.connectDevice(new Device(SimulatedDevice.BT_NAME, SimulatedDevice.MAC, "BT", true), null);
    }

    @After
    public void disconnect() throws IOException {
        if (processor != null) {
            processor.stop();
        }
        if (connection != null) {
            connection.close();
        }
    }

    @Test
    public void registersDeviceAndSetsNameAndAcFilter() throws Exception {
        CommunicationAPI api = connect(bluetooth());

        assertArrayEquals(new String[]{SimulatedDevice.NAME, SimulatedDevice.NUMBER}, api.getDeviceNameClass(3, 4000L));
        assertEquals(SimulatedDevice.FIRMWARE, api.getFirmwareVersion(3, 4000L));
        EcgParameters parameters = api.getECGParameters();
        assertEquals(328, parameters.getUnitsPerMv());
        assertEquals(3, parameters.getNumberOfChannels());
        assertEquals(400, parameters.getSamplingRateVal());

        byte[] nameClass = Arrays.copyOf("BEE-7".getBytes(), 48);
        System.arraycopy("4242".getBytes(), 0, nameClass, 24, 4);
        assertTrue(api.setDeviceNameClass(nameClass));
        assertArrayEquals(new String[]{"BEE-7", "4242"}, api.getDeviceNameClass());

        assertTrue(api.setAcFilterValue((short) 60));
        assertEquals(60, api.getECGParameters().getAcFilterMode());
    }

    @Test
    public void readsRecordStatusAndErasedMemory() throws Exception {
        long attachedAt = System.currentTimeMillis();
        CommunicationAPI api = connect(bluetooth());

        DeviceStatus status = api.getShortDeviceStatus();
        assertFalse(status.isMemoryEmpty());
        assertTrue(status.isEcgRecordingFinished());

        RecordStatus record = api.getRecordStatus();
        assertEquals(1, record.getFirstBlockNumber());
        assertEquals(601, record.getBlocksQuantity());
        assertEquals(258, record.getEcgDataBlockSize());
        assertEquals(3, record.getNumberOfLeads());
        assertEquals(400, record.getSamplingRate());
        assertEquals(60, record.getDuration());
        assertEquals(attachedAt - 3600 * 1000L, record.getBeeTime().getTime().getTime(), 2000);

        assertTrue(api.eraseMemory());
        status = api.getShortDeviceStatus();
        assertTrue(status.isMemoryEmpty());
        // the stop cause byte 0xFF must arrive unsigned
        assertEquals(DeviceStatus.CLEAN_MEMORY, status.getRecordStopCause());
        assertEquals(0, api.getRecordStatus().getFirstBlockNumber());
    }

    @Test
    public void setsDeviceTimeAndZone() throws Exception {
        CommunicationAPI api = connect(bluetooth());
        TimeZone zone = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:30"));
            assertTrue(api.setBeeTime());
            BeeTime time = api.getBeeTime();
            assertEquals(330 * 60 * 1000, time.getTimeZoneOffset());
            assertEquals(System.currentTimeMillis(), time.getTime().getTime(), 2000);
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void rejectFrameFailsTheCommandAtOnce() throws Exception {
        CommunicationAPI api = connect(bluetooth());
        long start = System.currentTimeMillis();
        // the device does not know GET_DEVICE_CONFIGURATION and answers with a reject frame
        assertNull(api.getDeviceConfiguration());
        assertTrue(System.currentTimeMillis() - start < 5000);
    }

    @Test
    public void replyWithBadCrcIsDropped() throws Exception {
        final Connection link = bluetooth();
        // flips the first data byte of the first reply, so its CRC no longer matches
        final InputStream corrupting = new FilterInputStream(link.getInputStream()) {
            private int position;

            @Override
            public int read() throws IOException {
                int b = super.read();
                return b < 0 || position++ != 12 ? b : b ^ 0x01;
            }

            @Override
            public int read(byte[] buf, int off, int len) throws IOException {
                int n = super.read(buf, off, len);
                for (int i = 0; i < n; i++, position++) {
                    if (position == 12) {
                        buf[off + i] ^= 0x01;
                    }
                }
                return n;
            }
        };
        CommunicationAPI api = connect(new Connection() {
            public InputStream getInputStream() { return corrupting; }
            public OutputStream getOutputStream() { return link.getOutputStream(); }
            public boolean isOpen() { return link.isOpen(); }
            public Device getDevice() { return link.getDevice(); }
            public void close() throws IOException { link.close(); }
        });

        // one try only: its single reply is the corrupted one
        assertNull(api.getDeviceNameClass(1, 1000L));
        assertArrayEquals(new String[]{SimulatedDevice.NAME, SimulatedDevice.NUMBER}, api.getDeviceNameClass());
    }
}
