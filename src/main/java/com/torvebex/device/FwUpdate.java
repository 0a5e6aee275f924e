/*
 * Flashes firmware to a USB-attached device as a background task. updateFW connects to the first
 * permitted USB device's interrupt endpoints and sends a password. It then uploads a bundled raw
 * resource and a load-PC command, reconnects, and writes the firmware image from a text file
 * followed by another bundled block. Every command goes through transferToDevice, which wraps it
 * with padHID and retries the write. The connection and endpoint fields set by
 * createDeviceConnection are shared by all senders, so connectToDevice must succeed before any
 * transfer. Progress percentages are published as strings and forwarded to AppController, which
 * also receives the finish or error callback.
 */
package com.torvebex.device;

import android.content.Context;
import android.content.res.Resources;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;

import com.torvebex.R;
import com.torvebex.application.AppController;
import com.torvebex.exception.TorvebexRuntimeException;
import com.torvebex.log.AppLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The single String parameter is the firmware file path, and the task result is always null.
 */
public class FwUpdate extends AsyncTask <String, String, String > {

    private static final int LOAD_PC_ADDRESS = 0x2504;
    private static final int RX_DATA_BLOCK_FAST = 0x1B;
    private static final int RX_PASSWORD = 0x11;
    private static final int ERASE_SEGMENT = 0x12;
    private static final int LOAD_PC = 0x17;
    /**
     * Both timeouts are in milliseconds, as bulkTransfer takes them: reads wait 100 ms and writes
     * wait 1 s.
     */
    public static final int READ_TIMEOUT = 100;
    public static final int WRITE_TIMEOUT = 1000;
    public static final int TRANSFER_TO_DEVICE_MAX_TRIES = 10;
    /**
     * connectToDevice makes up to six connection attempts: the first one plus five retries.
     */
    public static final int DEVICE_CONNECTION_RETRIES = 5;

    /**
     * String.trim does not strip U+FEFF, so sendFromFile removes this mark explicitly when a line
     * begins with it.
     */
    public static final String UTF8_BOM = "\uFEFF";

    private UsbInterface intf;
    private UsbEndpoint trEndpoint;
    private UsbEndpoint recEndpoint;
    private UsbDeviceConnection connection;
    private Resources resources;

    /**
     * Set at the start of updateFW and cleared on success or on any caught error; read through
     * isOnUpdate.
     */
    private boolean started = false;

    public boolean isOnUpdate() {
        return started;
    }

    @Override
    protected String doInBackground(String... params) {
        String FWPath = params[0];

        try {
            updateFW(FWPath);
        } catch (Exception e) {
            // Any exception is only logged here; the task still returns null.
            AppLogger.f("Exception on FW update " + e, 2, false);
        }

        return null;
    }

    public void updateFW(String FWPath) throws IOException {
        try {
            publishProgress("35");
            AppLogger.f("Start FW update", 2, false);
            started = true;

            AppController.getInstance(null).setKepScreenOn(true);

            // sendFromRawFile reads its bundled resources through this field, so it must be set
            // before the first raw upload.
            resources = AppController.getInstance(null).getActivity().getResources();

            publishProgress("40");

            connectToDevice();

            publishProgress("45");

            boolean needMassErase = false;

            AppLogger.f("Send pass", 2, false);
            int ret = sendPassword();

            publishProgress("50");

            // A nonzero reply byte from sendPassword counts as a failure. After a 2 s pause the
            // password is sent once more, and a second failure aborts the update. A first failure
            // also schedules the per-segment erase further down.
            if (ret != 0) {
                needMassErase = true;
                TimeUnit.SECONDS.sleep(2);
                AppLogger.f("Send pass", 2, false);
                ret = sendPassword();

                if (ret != 0) {
                    AppLogger.f("Pass failed!", 2, true);
                    throw new Exception();
                }
            }

            publishProgress("55");

            AppLogger.f("Send ram_bsl", 2, false);
            sendFromRawFile(R.raw.ram_bsl, 0x30, RX_DATA_BLOCK_FAST);

            AppLogger.f("Send load pc", 2, false);
            loadPC();

            publishProgress("60");

            // The connection is closed after the load-PC command and opened again, so the
            // following commands run on a new connection.
            disconnectDevice();

            publishProgress("65");

            connectToDevice();

            publishProgress("70");

            AppLogger.f("Send pass", 2, false);
            sendPassword();

            publishProgress("75");

            AppLogger.f("Send erase segment", 2, false);
            // Address 0xFFFF goes out as the prefix bytes 0xFF, 0xFF, 0x00, with the response read
            // back.
            eraseSegment(0xFFFF);

            publishProgress("80");

            if (needMassErase) {
                AppLogger.f("Erase FW segments", 2, false);
                // With ERASE_SEGMENT, sendFromFile sends no data bytes. It calls eraseSegment at
                // the start address of each 512-byte run of the image, plus once for any shorter
                // run before an '@' or 'q' line.
                sendFromSdcardFile(FWPath, 0x200, ERASE_SEGMENT);
            }

            publishProgress("85");

            AppLogger.f("Send fw", 1, false);

            // The firmware text is sent in blocks of 48 data bytes, each prefixed with its target
            // address.
            sendFromSdcardFile(FWPath, 0x30, RX_DATA_BLOCK_FAST);

            publishProgress("90");

            AppLogger.f("Send bor", 2, false);
            sendFromRawFile(R.raw.bor, 0x30, RX_DATA_BLOCK_FAST);

            publishProgress("95");

            // started is cleared before the finish callback, so isOnUpdate already reports false
            // when it runs.
            started = false;
            disconnectDevice();
            AppController.getInstance(null).setKepScreenOn(false);
            AppController.getInstance(null).onUpdateFwFinished();

            publishProgress("98");

            AppLogger.f("FW Update done!", 2, false);
        } catch (Exception e) {
            started = false;
            AppLogger.f("Update FW error " + e, 2, false);
            AppController.getInstance(null).onFwUpdateError();
        }

    }

    protected void onProgressUpdate(String... progress) {
        // Progress values are published as decimal strings, for example "35", and parsed back here
        // on the UI thread.
        int currentProgress = Integer.parseInt(progress[0]);
        AppController.getInstance(null).onVersionUpdateProgressChanged(currentProgress);
    }

    /**
     * Each failed attempt is logged and followed by a 5 s sleep. Six failures throw after about 25
     * s of waiting in total. An exception thrown inside createDeviceConnection is not retried and
     * propagates.
     */
    private void connectToDevice() throws Exception {
        int deviceConnectionsTries = 0;
        while (! createDeviceConnection()) {
            if (deviceConnectionsTries == DEVICE_CONNECTION_RETRIES) {
                throw new Exception();
            }
            else  {
                AppLogger.f("Could not connect to device try number " + (deviceConnectionsTries + 1), 2, false);
                deviceConnectionsTries ++;
                TimeUnit.SECONDS.sleep(5);
            }
        }
    }

    private boolean createDeviceConnection() {
        // Only the first device in the list that the app has permission for is examined. Both
        // outcomes return from inside that branch, so any later devices are never tried.
        UsbManager manager = (UsbManager) AppController.getInstance(null).getAppContext().getSystemService(Context.USB_SERVICE);

        Map<String, UsbDevice> connectedDevices = manager.getDeviceList();
        UsbDevice device;

        Iterator<UsbDevice> iterator = connectedDevices.values().iterator();
        while (iterator.hasNext()) {
            device = iterator.next();

            if (manager.hasPermission(device)) {

                AppLogger.f("Device found: " + device.getDeviceName() + " getVendorId " + device.getVendorId() + " getProductId " + device.getProductId(), 1, false);
                // An unchecked exception is thrown here, so the retry loop in connectToDevice does
                // not catch it.
                if (device.getInterfaceCount() == 0) {
                    throw new TorvebexRuntimeException(String.format("No interfaces found in device %s %s", device.getVendorId(), device.getDeviceId()));
                }

                // The endpoints are reset so that ones from a previous connection are not reused.
                trEndpoint = null;
                recEndpoint = null;

                UsbEndpoint inInterruptEP = null;
                UsbEndpoint outInterruptEP = null;
                UsbInterface interruptInterface = null;

                // Every interface is scanned. When several interrupt endpoints exist, the last IN
                // endpoint (together with its interface) and the last OUT endpoint are the ones
                // kept.
                for (int j = 0; j < device.getInterfaceCount(); j++) {
                    intf = device.getInterface(j);

                    for (int i = 0; i < intf.getEndpointCount(); i++) {
                        UsbEndpoint ep = intf.getEndpoint(i);
                        if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
                            switch (ep.getType()) {
                                case UsbConstants.USB_ENDPOINT_XFER_BULK:
                                    break;
                                case UsbConstants.USB_ENDPOINT_XFER_CONTROL:
                                    break;
                                case UsbConstants.USB_ENDPOINT_XFER_INT:
                                    inInterruptEP = ep;
                                    interruptInterface = intf;
                                    break;
                                case UsbConstants.USB_ENDPOINT_XFER_ISOC:
                                    break;
                            }
                        } else if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                            switch (ep.getType()) {
                                case UsbConstants.USB_ENDPOINT_XFER_BULK:
                                    break;
                                case UsbConstants.USB_ENDPOINT_XFER_CONTROL:
                                    break;
                                case UsbConstants.USB_ENDPOINT_XFER_INT:
                                    outInterruptEP = ep;
                                    break;
                                case UsbConstants.USB_ENDPOINT_XFER_ISOC:
                                    break;
                            }
                        }

                    }

                    if (recEndpoint != null && trEndpoint != null) {
                        AppLogger.f("Endpoints found", 2, false);
                        inInterruptEP = null;
                        outInterruptEP = null;
                        break;
                    }
                }

                if ((inInterruptEP != null) && (outInterruptEP != null)) {
                    recEndpoint = inInterruptEP;
                    trEndpoint = outInterruptEP;
                    intf = interruptInterface;

                    AppLogger.f("Found interrupt endpoints only, use them.", 2, false);
                }

                // Without both endpoints, intf and connection are cleared and false is returned,
                // which makes connectToDevice retry.
                if ((recEndpoint == null) || (trEndpoint == null)) {
                    AppLogger.f("Endpoints don't found", 2, true);
                    intf = null;
                    connection = null;
                    return false;
                }

                connection = manager.openDevice(device);
                if (connection == null) {
                    return false;
                }

                connection.claimInterface(intf, true); // Claim interface without kernel driver.
                AppLogger.f("Device connected " + device.getDeviceName(), 2, false);

                return true;
            }
        }

        return false;
    }

    private void disconnectDevice() {
        connection.close();
    }

    /**
     * Prepends two bytes: 0x3F and the payload length. For example, a 4-byte command becomes 6
     * bytes, 0x3F 0x04 followed by the four bytes.
     */
    private byte[] padHID(byte[] buffer) {
        byte[] HIDcmd = new byte[buffer.length + 2];
        HIDcmd[0] = 0x3F;
        HIDcmd[1] = (byte) buffer.length;
        System.arraycopy(buffer, 0 , HIDcmd, 2, buffer.length);

        return HIDcmd;
    }

    /**
     * Builds a 33-byte command: the RX_PASSWORD code followed by 32 bytes of 0xFF. It writes this
     * without an automatic read, then reads one packet itself.
     */
    private int sendPassword() throws Exception {
        byte[] cmd = new byte[33];
        cmd[0] = RX_PASSWORD;
        for (int i = 1; i < 33; i ++) {
            cmd[i] = (byte) 0xFF;
        }

        transferToDevice(cmd, false, false);
        byte[] buf = new byte[recEndpoint.getMaxPacketSize()];
        // At most one packet is read, sized to the endpoint's maximum packet size.
        int response = connection.bulkTransfer(recEndpoint, buf, buf.length, READ_TIMEOUT);

        // With more than two bytes received, byte 3 is returned as a signed value and updateFW
        // treats 0 as success. A short or failed read returns -1.
        if (response > 2) {
            int resp0 = buf[2];
            int resp1 = buf[3];
            AppLogger.f("resp0 " + resp0 + " resp1: " + resp1, 2, false);
            return resp1;
        } else {
            AppLogger.f("Error in reposne from pass " + response, 2, true);
        }

        return -1;
    }

    /**
     * Writes the command byte, then the low three bytes of the address in little-endian order. For
     * example, 0x2504 becomes 0x04, 0x25, 0x00.
     */
    private void preparePrefix(byte[] buffer, int cmd, int address) {
        buffer[0] = (byte) cmd;
        buffer[1] = (byte) (address & 0xFF);
        buffer[2] = (byte) ((address >> 8) & 0xFF);
        buffer[3] = (byte) ((address >> 16) & 0xFF);
    }

    private void sendFromSdcardFile(String path, int bufferSize, int cmd) throws Exception {
        File file = new File(path);
        FileInputStream is = new FileInputStream(file);
        sendFromFile(is, bufferSize, cmd);
    }

    private void sendFromRawFile(int res, int bufferSize, int cmd) throws Exception {
        InputStream is = resources.openRawResource(res);
        sendFromFile(is, bufferSize, cmd);
    }

    /**
     * Reads text lines. An '@' line gives a hex start address, a 'q' line forces a flush, and any
     * other line holds space-separated hex bytes. Bytes accumulate until bufferSize is reached or
     * a flush is forced. Each flush either sends the block at sendAddress or erases at
     * sendAddress, then advances sendAddress by the flushed length.
     */
    private void sendFromFile(InputStream is, int bufferSize, int cmd) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));

        String line;
        String[] data;
        int dataLength = 0;
        int sendAddress = 0;
        byte[] buffer = new byte[bufferSize];

        int bufferIndex = 0;

        while ((line = reader.readLine()) != null) {
            boolean forceSend = false;

            line = line.trim();

            if (line.startsWith(UTF8_BOM)) {
                line = line.substring(1);
            }
            // dont use empty lines
            if (line.length() == 0) {
                continue;
            }

            int address = 0;
            String firstChar = line.substring(0, 1).toLowerCase();

            if (firstChar.equals("@")) {
                // The address is parsed as hex. For example, "@8000" sets address 0x8000 and
                // forces any pending bytes to be flushed first at the old address.
                address = Integer.parseInt(line.substring(1), 16);
                forceSend = true;
            } else if (firstChar.equals("q")) {
                forceSend = true;
            } else {
                data = line.split(" ");

                // dataLength counts bytes, one per space-separated token, not lines.
                dataLength += data.length;

                for (String d : data) {
                    buffer[bufferIndex++] = (byte) Integer.parseInt(d, 16);
                }
            }

            // With bufferSize 0x30, three lines of 16 bytes give dataLength 48 and trigger a send.
            // A forced flush with no pending bytes sends nothing.
            if ((dataLength >= bufferSize) || (forceSend && dataLength != 0)) {
                if (cmd == RX_DATA_BLOCK_FAST) {
                    // For 48 data bytes the buffer is 52 bytes with the address prefix, and 54
                    // bytes after padHID.
                    byte[] sendBuffer = new byte[dataLength + 4];

                    System.arraycopy(buffer, 0, sendBuffer, 4, dataLength);
                    preparePrefix(sendBuffer, cmd, sendAddress);

                    transferToDevice(sendBuffer, false, true);
                } else {
                    eraseSegment(sendAddress);
                }

                sendAddress += dataLength;
                dataLength = 0;
                bufferIndex = 0;
            }

            // The new address applies only after the pending bytes were flushed at the old one. A
            // 'q' line resets sendAddress to 0.
            if (forceSend) {
                sendAddress = address;
            }

        }

        is.close();
        reader.close();
    }

    private void loadPC() throws Exception {
        // Sends LOAD_PC with address 0x2504 and no read afterwards unless a write fails.
        byte[] sendBuffer = new byte[4];
        preparePrefix(sendBuffer, LOAD_PC, LOAD_PC_ADDRESS);

        transferToDevice(sendBuffer, false, true);
    }

    /**
     * Unlike loadPC, the response is always read after a successful write.
     */
    private void eraseSegment(int address) throws Exception {
        byte[] sendBuffer = new byte[4];
        preparePrefix(sendBuffer, ERASE_SEGMENT, address);

        transferToDevice(sendBuffer, true, true);
    }

    // doRead - read after write to device, doReadOnRetry - read while retrying send to device
    private void transferToDevice(byte[] cmd, boolean doRead, boolean doReadOnRetry) throws Exception {
        byte[] HIDcmd = padHID(cmd);

        int response = -1;
        int transferTries;

        // The write is repeated until bulkTransfer returns a non-negative byte count or ten passes
        // are used. When doReadOnRetry is set, a response is read after each failed write. A
        // failed reconnect throws out of this method.
        for (transferTries = 0; (response < 0 && transferTries < TRANSFER_TO_DEVICE_MAX_TRIES); transferTries ++) {

            response = connection.bulkTransfer(trEndpoint, HIDcmd, HIDcmd.length, WRITE_TIMEOUT);
            if (response < 0) {
                AppLogger.f("Bulk transfer failed cmd: " + Arrays.toString(HIDcmd) + " response: " + response, 2, true);

                if (doReadOnRetry) {
                    readResponse();
                }
            }

            // From the fifth pass onward, the device is reconnected on each pass, even after a
            // write succeeds; the old connection is closed first.
            if (transferTries > 3) {
                disconnectDevice();
                connectToDevice();
            }
        }

        // After ten failed writes an IOException is thrown, which updateFW catches and reports as
        // an update error.
        if (response < 0) {
            AppLogger.f("Error transfering cmd to device", 2, true);
            throw new IOException();
        }

        if (doRead) {
            readResponse();
        }
    }

    /**
     * Reads one packet with the 100 ms timeout. The result and buffer are only logged, and a
     * failed read is not treated as an error.
     */
    private void readResponse() {
        byte[] buf = new byte[recEndpoint.getMaxPacketSize()];
        int res = connection.bulkTransfer(recEndpoint, buf, buf.length, READ_TIMEOUT);
        AppLogger.f("res: " + res + " response buffer: " + Arrays.toString(buf), 2, false);
    }
}
