/*
 * Owns the single active device link: it opens Bluetooth or USB devices, wraps the Connection in a
 * CommunicationProcessor and CommunicationAPI, stores the resulting CurrentDevice row under id
 * "current", and hands out ECG and Holter readers bound to that processor. The constructor starts
 * two daemon threads that share the instance state. One polls every second for a USB device and
 * connects it when no device is registered; the other checks a registered device periodically and
 * disconnects it when it stops answering. For Bluetooth, createBTConnection must run before
 * connectDevice, because connectDevice only adopts the connection that call stored.
 */
package com.torvebex.device;

import android.app.Activity;
import android.content.Context;

import com.torvebex.application.AppController;
import com.torvebex.audio.SoundManager;
import com.torvebex.bluetooth.BTManager;
import com.torvebex.device.communication.CommunicationAPI;
import com.torvebex.device.communication.CommunicationProcessor;
import com.torvebex.device.communication.Connection;
import com.torvebex.device.communication.bean.EcgParameters;
import com.torvebex.exception.TorvebexDeviceException;
import com.torvebex.exception.BlueToothNotSupportedException;
import com.torvebex.exception.DeviceNotConnectedException;
import com.torvebex.log.AppLogger;
import com.torvebex.log.OTGConnectionLogger;
import com.torvebex.osc.ECGHolterReader;
import com.torvebex.osc.ECGReader;
import com.torvebex.osc.Progress;
import com.torvebex.otg.OTGCallback;
import com.torvebex.otg.OTGConnection;
import com.torvebex.otg.OTGManager;
import com.torvebex.sqlite.entities.CurrentDevice;
import com.torvebex.sqlite.orm.Dao;
import com.torvebex.sqlite.orm.DaoFactory;
import com.ixratec.utils.IxratecIDCalculator;
import com.ixratec.utils.StringUtils;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.Set;

public class DeviceManager {

    /**
     * Process-wide flag shared by all instances, read and written only under the class lock that
     * the two synchronized static methods hold.
     */
    private static boolean registered = false;

    private Connection connection;
    private CommunicationProcessor processor;
    private CommunicationAPI communicationAPI;
    private CurrentDevice currentDevice;
    /**
     * True once the database has been consulted, so getCurrentDevice does not query again when the
     * row is absent. registerCurrentDevice sets it back to false.
     */
    private boolean currentDeviceChecked;
    /**
     * Kept until getEcgParameters(true) refreshes it or deregisterCurrentDevice clears it;
     * getEcgParameters(false) returns whatever is cached, which may be null.
     */
    private EcgParameters ecgParameters;

    /**
     * disconnectCurrentDevice sets this to the opposite of its deregister argument. The
     * connectivity checker keeps a device that has no API only while this is true.
     */
    private boolean reconnect;
    private Context context;

    private ECGReader ecgReader;
    private ECGHolterReader holterReader;
    private MonitorUsbDevices monitor;

    /**
     * Bluetooth connection prepared by createBTConnection and taken over by connectDevice. It is
     * cleared when a USB device blocks Bluetooth or when an open connection is replaced.
     */
    private Connection btConnection = null;
    /**
     * Start time in milliseconds of the connect attempt in progress, or 0 when none is running;
     * connectDevice uses it to reject overlapping attempts for 5 s.
     */
    private long connecting_started_at = 0L;

    /**
     * Both threads are daemons, so they do not keep the process alive. They start at once and call
     * back into this instance, so its fields are touched from three threads. Only the USB monitor
     * is kept in a field, for stopMonitor.
     */
    public DeviceManager(Context context) {
        this.context = context;
        DeviceConnectivityChecker checker
                = new DeviceConnectivityChecker();
        checker.setDaemon(true);
        checker.start();
        monitor = new MonitorUsbDevices();
        monitor.setDaemon(true);
        monitor.start();
    }

    /**
     * A new DAO is requested on each call; the instance methods close it in a finally block.
     */
    private static Dao<CurrentDevice> getCurrentWriterDeviceDao(Context context) {
        return DaoFactory.getInstance(context).getWriterDao(CurrentDevice.class);
    }

    @Deprecated
    public static CurrentDevice getCurrentDevice(Context context) {
        // A SQLException is printed rather than thrown, and null is returned in that case.
        CurrentDevice result = null;
        try {
            result = getCurrentWriterDeviceDao(context).selectById("current");
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    /* Method is deprecated: use getCurrentDevice instead*/
    @Deprecated
    public static CurrentDevice obtainCurrentDevice(Context context) {
        return getCurrentDevice(context);
    }

    public static List<Device> getPairedDevices(Activity activity) throws BlueToothNotSupportedException {
        return BTManager.getPairedDevices(activity);
    }

    public static synchronized boolean isDiscovering(Activity activity) throws BlueToothNotSupportedException {
        return BTManager.isDiscovering(activity);
    }

    public static boolean isBluetoothEnabled() throws BlueToothNotSupportedException {
        return BTManager.isBluetoothEnabled();
    }

    public static synchronized boolean checkBluetoothAndRequestEnable(Activity activity) throws BlueToothNotSupportedException {
        return BTManager.checkBluetoothAndRequestEnable(activity);
    }

    public static synchronized void stopScanning(Activity activity) throws BlueToothNotSupportedException {
        BTManager.stopScanning(activity);
    }

    public static synchronized void scan(Activity activity) throws BlueToothNotSupportedException {
        BTManager.scan(activity);
    }

    public static Set<Device> getNewDevices() {
        return BTManager.getNewDevices();
    }

    /**
     * The static flag makes repeated calls a no-op. unregisterReceivers resets it, so a later
     * register call registers again.
     */
    public static synchronized void registerReceivers(Context context) {
        if (registered) {
            return;
        }
        BTManager.registerReceiver(context);
        OTGManager.registerReceiver(context);
        registered = true;
    }

    /**
     * Unregisters unconditionally, even if registerReceivers never ran, and then clears the flag
     * so the next registerReceivers call registers again.
     */
    public static synchronized void unregisterReceivers(Context context) {
        BTManager.unregisterReceiver(context);
        OTGManager.unregisterReceiver(context);
        registered = false;
    }

    public static void registerSoundReceivers(Context context) {
        SoundManager.registerReceiver(context);
    }

    public static void deregisterSoundReceivers(Context context) {
        SoundManager.deregisterReceiver(context);
    }

    // Returns current device. When it is external microphone, alters current device state, namely:
    // sets external sound state.
    public CurrentDevice getCurrentDevice() {
        // Double-checked lookup: the outer test avoids the lock once the row has been loaded or
        // looked up, and the inner test stops a thread that waited on the lock from repeating the
        // query.
        if ((currentDevice == null) && (!currentDeviceChecked)) {
            synchronized (this) {
                if ((currentDevice == null) && (!currentDeviceChecked)) {
                    Dao<CurrentDevice> writerDao = null;
                    try {
                        writerDao = getCurrentWriterDeviceDao(context);
                        currentDevice = writerDao.selectById("current");
                    } catch (SQLException e) {
                        AppLogger.f("error selecting device " + e, 1, true);
                        AppLogger.e("Error on saving current device", e);
                    } finally {
                        if (writerDao != null) {
                            writerDao.close();
                        }
                    }
                }
                // Set even when the query failed or found nothing, so the database is not read
                // again until registerCurrentDevice resets the flag or the cached device is
                // cleared.
                currentDeviceChecked = true;
            }
        }

        // A connected external microphone alone produces a CurrentDevice with no id, whose only
        // job is to carry the audio state. When the mic is gone, a device with an id keeps its
        // entry but is marked not connected, while one with a blank id is dropped and null is
        // returned.
        if (isExternalMicConnected()) {
            if (currentDevice == null) {
                currentDevice = new CurrentDevice();
            }
            currentDevice.getExternalAudio().setConnected(true);
        } else if (currentDevice != null) {
            if (!StringUtils.isBlank(currentDevice.getDevId())) {
                currentDevice.getExternalAudio().setConnected(false);
            } else {
                currentDevice = null;
            }
        }

        return currentDevice;
    }
    /**
     * With ask true, the parameters are read from the device again and logged, and a null reply is
     * replaced by a default EcgParameters. Without a processor, getCommunicationAPI throws
     * DeviceNotConnectedException.
     */
    public EcgParameters getEcgParameters(boolean ask) throws IOException, DeviceNotConnectedException {
        if (ask) {
            ecgParameters = getCommunicationAPI().getECGParameters();

            // if ecgParameters == null - default values will be used
            if (ecgParameters == null) {
                AppLogger.f("getEcgParameters:: Null ECG parameters - creating default", 1, true);
                ecgParameters = new EcgParameters();
            }
            ecgParameters.log();
        }

        return ecgParameters;
    }

    /**
     * Queries the device on every call; nothing is cached.
     */
    public int getElectrodesPosition() throws IOException, DeviceNotConnectedException {
        CommunicationAPI api = getCommunicationAPI();
        return api.getElectrodesPosition();
    }

    public boolean setDeviceNameClass(byte[] packetBody) throws IOException {
        return communicationAPI.setDeviceNameClass(packetBody);
    }

    /**
     * Created lazily and then reused. disconnectCurrentDevice drops it, so the first call after a
     * reconnect builds a new reader on the new processor.
     */
    public ECGReader getEcgReader() throws DeviceNotConnectedException {
        if (ecgReader == null) {
            assertDeviceConnected();
            ecgReader = ECGReader.createInstance(processor);
        }
        return ecgReader;
    }

    /**
     * The progress argument is used only when the reader is first created. Unlike the ECG reader,
     * a started Holter reader survives a disconnect in a paused state and gets the new processor
     * on reconnect.
     */
    public ECGHolterReader getHolterReader(Progress progress) throws DeviceNotConnectedException {
        if (holterReader == null) {

            assertDeviceConnected();

            holterReader = ECGReader.createHolterReaderInstance(processor, progress);
        }
        return holterReader;
    }

    private void assertDeviceConnected() throws DeviceNotConnectedException {
        if (processor == null) {
            throw new DeviceNotConnectedException();
        }
    }

    /**
     * Stops only readers that have started; null or idle readers are left alone.
     */
    private void stopReader(ECGReader ecgReader) {
        if ((ecgReader != null) && (ecgReader.isStarted())) {
            ecgReader.stop(null);
        }
    }

    /**
     * With no current device the reader is not stopped, only dropped. In both branches the
     * reference is cleared, so the next getHolterReader builds a fresh reader.
     */
    public void stopHolterReader() {
        if (currentDevice == null) {
            AppLogger.f("stopHolterReader - when device is disconnected", 1, false);
        }else{
            stopReader(holterReader);
        }
        holterReader = null;
    }

    /**
     * Tears down in order: readers first, then the processor, then the API and the connection, so
     * readers stop before the processor that feeds them. With deregister false the stored row
     * stays for reconnectDevice, and the checker waits instead of disconnecting again.
     */
    public synchronized void disconnectCurrentDevice(boolean deregister) throws IOException {
        AppLogger.d("Disconnect device, deregister: " + deregister);
        AppLogger.f("disconnectCurrentDevice", 1, false);
        connecting_started_at = 0L;
        stopReader(ecgReader);
        ecgReader = null;

        // A started Holter reader is only paused and kept, so its recording can go on after a
        // reconnect; an unstarted one is discarded.
        if (holterReader != null) {
            if (holterReader.isStarted()) {
                holterReader.pause(null);
            } else {
                stopReader(holterReader);
                holterReader = null;
            }
        }
        if (processor != null) {
            processor.stop();
            processor = null;
        }
        communicationAPI = null;

        if (connection != null) {
            connection.close();
            connection = null;
        }

        reconnect = !deregister;

        if (deregister) {
            deregisterCurrentDevice();
        }
        OTGManager.clearRejectedDeviceName();
    }

    /**
     * The processor is started before the API wraps it. The connection field must already be set.
     */
    private void initProcessorAndAPI() {
        processor = new CommunicationProcessor(connection);
        processor.start();
        communicationAPI = new CommunicationAPI(processor);
    }


    /**
     * The connection must be open and, for Ixratec devices, the processor and API initialized
     * first, because name, firmware and ECG parameters are queried over it.
     */
    private void registerCurrentDevice(boolean ixratecProduct)
            throws TorvebexDeviceException, IOException {

        AppLogger.f("registerCurrentDevice", 1, false);
        if ((connection == null) || (!connection.isOpen())){
            throw new TorvebexDeviceException("No device connected");
        }

        CurrentDevice device = new CurrentDevice();
        // For BT the stored devMac is the real MAC, and for USB it is the device name. Any other
        // type leaves the type and devMac unset.
        Device deviceHelper = connection.getDevice();
        String devMac = null;
        if ("BT".equals(deviceHelper.getConnectionType())) {
            device.setDevType("bt_device");
            device.setConnectionType("BT");
            devMac = deviceHelper.getDevMac();
        } else if ("USB".equals(deviceHelper.getConnectionType())) {
            device.setDevType("otg_cardiagraph_device");
            device.setConnectionType("USB");
            devMac = deviceHelper.getDevName();
        }

        if (ixratecProduct) {
            String[] nameAndClass = communicationAPI.getDeviceNameClass(3, 4000L);
            // A null reply means the device did not identify itself. The link is then torn down
            // with deregistration before the exception is thrown.
            if (nameAndClass == null) {
                AppLogger.f("disconnectCurrentDevice no name error", 1, false);
                disconnectCurrentDevice(true);
                throw new TorvebexDeviceException("Error device connecting");
            }

            device.setDevName(nameAndClass[0]);
            device.setDevNum(nameAndClass[1]);
            // The id is computed from the name and number. A non-blank id is what
            // getCurrentDevice, reconnectDevice and both background threads treat as a registered
            // device.
            device.setDevId(IxratecIDCalculator.calculateDeviceId(device.getDevName(), device.getDevNum()));
            String firmwareVersion = communicationAPI.getFirmwareVersion(3, 4000L);
            // A missing firmware version is stored as an empty string rather than null.
            firmwareVersion = firmwareVersion != null ? firmwareVersion : "";
            device.setFwVersion(firmwareVersion);
            AppLogger.f(String.format("Loaded device: %s %s %s %s",
                    device.getDevName(), device.getDevNum(), device.getDevId(), firmwareVersion), 6, false);
        } else {
            // Non-Ixratec devices get a non-blank "Unknown" id, so they count as a registered
            // device elsewhere.
            device.setDevName("Unknown");
            device.setDevNum("Unknown");
            device.setDevId("Unknown");
        }

        device.setDevMac(devMac);
        device.setMonitoring(0);
        device.setBatteryStatus(45);

        // Parameters are fetched after identification, so the cache matches the new device. This
        // needs the API, which only devices flagged ixratecProduct get.
        if (ixratecProduct) {
            getEcgParameters(true);
        }
        device.setIxratecProduct(ixratecProduct);

        Dao<CurrentDevice> writerDao = null;
        try {
            writerDao = getCurrentWriterDeviceDao(context);
            // A failed save is only logged. currentDevice is still set in memory, so the device
            // works for this session but is absent from the database afterwards.
            writerDao.insertOrUpdate(device);
        } catch (SQLException e) {
            AppLogger.f("register device exception " + e, 1, true);
            AppLogger.e("Error on saving current device", e);
        } finally {
            if (writerDao != null) {
                writerDao.close();
            }
        }
        currentDevice = device;
        // Reset so that getCurrentDevice reloads from the database once the cached object is
        // cleared.
        currentDeviceChecked = false;
    }

    /**
     * Empties the stored device by dropping and recreating its table, then clears the in-memory
     * device and ECG parameters. currentDeviceChecked is left unchanged.
     */
    private void deregisterCurrentDevice() {
        AppLogger.f("deregisterCurrentDevice", 1, false);
        getCurrentWriterDeviceDao(context).dropTable();
        getCurrentWriterDeviceDao(context).createTableIfNotExists();
        currentDevice = null;
        ecgParameters = null;
    }

    /**
     * Acts only when no connection exists and a device with a non-blank id is recorded. The stored
     * devMac fills both the name and the MAC of the rebuilt Device. The row is deleted before
     * connecting, and a successful registration writes it again.
     */
    public synchronized void reconnectDevice(Activity activity) throws TorvebexDeviceException, IOException, BlueToothNotSupportedException {
        AppLogger.d("Reconnect current device");

        if (connection == null) {
            CurrentDevice cdevice = getCurrentDevice();
            if (cdevice != null && !StringUtils.isBlank(cdevice.getDevId())) {

                AppLogger.f("reconnectDevice - recnnecting", 1, false);
                String connectionType = cdevice.getConnectionType();
                Device device = new Device(cdevice.getDevMac(), cdevice.getDevMac(),
                        connectionType, cdevice.isIxratecProduct());
                deregisterCurrentDevice();

                if ("BT".equals(connectionType) ||
                        "USB".equals(connectionType)) {
                    // Bluetooth needs its socket from createBTConnection before connectDevice,
                    // while USB is opened inside connectDevice.
                    if ("BT".equals(connectionType)) {
                        createBTConnection(device, activity);
                    }
                    connectDevice(device, activity);
                }
            }
        }
    }

    public void createBTConnection(Device device, Activity activity) throws IOException, BlueToothNotSupportedException, TorvebexDeviceException {
        // Refuses while an open connection exists. The result is kept for the next connectDevice
        // rather than used here.
        if( connection != null && connection.isOpen()) {
            throw new TorvebexDeviceException("connection exist");
        }
        btConnection = BTManager.connectDevice(device, activity);
    }

    public synchronized void connectDevice(Device device, Activity activity) throws TorvebexDeviceException, IOException, BlueToothNotSupportedException {
        AppLogger.d("Connecting device");
        AppLogger.f("Connecting device", 1, false);
        CurrentDevice currDev = getCurrentDevice();
        // A connect already in progress blocks a new one for 5 s, and after that the old attempt
        // is overridden. Example: started at 1000, now 4000 gives 3000, which is not over 5000, so
        // the call returns silently. The guard is skipped when the current device is BT and the
        // new one is USB or null.
        if((connecting_started_at != 0 ) && (
            currDev == null || !currDev.getConnectionType().equals("BT") || ( device != null && !device.getConnectionType().equals("USB")))){
            if (System.currentTimeMillis() - connecting_started_at > 5000){
                AppLogger.f("connectDevice: trying to connect while connecting. but connection took more than 5 seconds connecting_started_at " + connecting_started_at + " now " + System.currentTimeMillis(), 1, false);
            }else {
                AppLogger.f("connectDevice: trying to connect while connecting. return", 1, false);
                return;
            }
        }
        connecting_started_at = System.currentTimeMillis();
        AppLogger.f("connecting_started_at " + connecting_started_at, 1, false);
        // While a USB device is current, a null argument is ignored and a Bluetooth request fails,
        // so Bluetooth never displaces USB. Each early exit resets connecting_started_at so that
        // later attempts are not blocked.
        if( currDev != null && currDev.getConnectionType().equals("USB")){
            if (device == null){
                connecting_started_at = 0L;
                OTGConnectionLogger.getInstance().onDeviceAttachIgnored();
                AppLogger.f("connectDevice exit param device = null", 1, false);
                return;
            }else if(device.getConnectionType().equals("BT")){
                connecting_started_at = 0L;
                btConnection = null;
                AppLogger.f("Cant connect BT while otg connected", 1, false);
                throw new TorvebexDeviceException("OTG device connected");
            }
        }
        // A null device means: look for an attached USB device. The boolean passed is the negation
        // of the firmware-update state.
        if (device == null) {
            device = OTGManager.findOTGIxratecDevice(!AppController.getInstance(null).isFwOnUpdate());
            if( device == null){
                connecting_started_at = 0L;
                AppLogger.f("findOTGIxratecDevice device == null", 1, false);
                throw new TorvebexDeviceException("No proper device found, check correctness of device to connect");
            }
            if( !device.isIxratecProduct()) {
                AppLogger.f("Default pid device connected", 1, false);
            }
        }

        // An open link is closed with deregistration before the new one is set up, and
        // btConnection is cleared along with it.
        if( connection != null && connection.isOpen() ){
            AppLogger.f("connect device:: disconnect connection != null", 1, false);
            disconnectCurrentDevice(true);
            btConnection = null;
        }

        // The BT path runs synchronously on the caller's thread. The finally block clears
        // connecting_started_at whether registration succeeds or throws.
        if ("BT".equals(device.getConnectionType())) {
            if (btConnection == null) {
                connecting_started_at = 0L;
                throw new TorvebexDeviceException();
            }
            connection = btConnection;
            try {
                initProcessorAndAPI();
                registerCurrentDevice(true);
            } finally {
                connecting_started_at = 0L;
            }
            AppLogger.d("BT device connected " + device.getDevMac());
        } else if ("USB".equals(device.getConnectionType())) {
            final String usbDevName = device.getDevName();
            final boolean ixratecProduct = device.isIxratecProduct();
            // USB connects asynchronously: the callback installs the connection, builds the
            // processor for ixratecProduct devices and registers the device. Its failures are
            // logged, not rethrown, so connectDevice returns before the outcome is known.
            OTGManager.connectDevice(device, new OTGCallback() {

                @Override
                public void callback(OTGConnection connection) {
                    AppLogger.f("connect device callback", 1, false);
                    // Qualified with DeviceManager.this because the callback parameter shadows the
                    // field.
                    DeviceManager.this.connection = connection;

                    try {
                        if (ixratecProduct) {
                            // Non-Ixratec USB devices get no processor, so getCommunicationAPI
                            // will throw for them.
                            initProcessorAndAPI();
                            if (holterReader != null) {
                                holterReader.setProcessor(processor);
                            }
                        }
                        registerCurrentDevice(ixratecProduct);

                        connecting_started_at = 0L;
                        OTGConnectionLogger.getInstance().onDeviceConencted();
                        AppLogger.f("OTG connected", 1, false);
                    } catch (final TorvebexDeviceException e) {
                        connecting_started_at = 0L;
                        AppLogger.f("OTG_CONNECTION_TYPE TorvebexDeviceException " + e, 1, true);
                        AppLogger.e("Erro connecting device", e);
                    }catch (final IOException e) {
                        connecting_started_at = 0L;
                        AppLogger.f("OTG_CONNECTION_TYPE IO Exception " + e, 1, true);
                        AppLogger.e("Erro connecting device", e);
                    }catch (final Exception e) {
                        connecting_started_at = 0L;
                        AppLogger.f("OTG_CONNECTION_TYPE Exception " + e, 1, false);
                        AppLogger.e("Erro connecting device", e);
                    }
                }});
        } else {
            // Any other connection type, including null, fails here and clears the in-progress
            // marker.
            connecting_started_at = 0L;
            throw new TorvebexDeviceException("Not supported device type: " + device.getConnectionType());
        }

        // This passes the new processor to a Holter reader paused by an earlier disconnect. For
        // USB it may not exist yet, and then the callback passes it once it does.
        if(holterReader != null && processor != null){
            holterReader.setProcessor(processor);
        }
    }

    /**
     * Checks the processor rather than the API field. initProcessorAndAPI sets both together, and
     * disconnectCurrentDevice clears both together.
     */
    public CommunicationAPI getCommunicationAPI() throws DeviceNotConnectedException {
        assertDeviceConnected();
        return communicationAPI;
    }

    /**
     * Only the USB monitor can be stopped here; no reference to the connectivity checker is kept,
     * so it keeps running.
     */
    public void stopMonitor(){
        if( monitor != null) {
            AppLogger.f("MonitorUsbDevices - stopMonitor", 1, false);
            monitor.interrupt();
        }
    }

    /**
     * Every 10 s while a reader runs, or 50 s otherwise, this drops Ixratec devices that stop
     * responding. Any exception also forces a disconnect with deregistration.
     */
    private class DeviceConnectivityChecker extends Thread {

        @Override
        public void run() {
            while (!interrupted()) {
                try {
                    // Each pass goes through getCurrentDevice, which also updates the external-mic
                    // state as a side effect.
                    CurrentDevice cdevice = getCurrentDevice();
                    if (cdevice != null && !StringUtils.isBlank(cdevice.getDevId())) {
                        if (cdevice.isIxratecProduct()) {
                            disconnectDeviceIfNeed();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                    try {
                        AppLogger.f("Disconnecting device, because connection error was caused", 1, true);
                        AppLogger.d("Disconnecting device, because connection error was caused");
                        disconnectCurrentDevice(true);
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }

                try {
                    // The sleep length is chosen after the check, so the interval reflects whether
                    // a reader is running right now.
                    Thread.sleep(getSleepTime());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // Sets the interrupt flag again after the sleep exception cleared it, so the
                    // while test ends the loop.
                    interrupt();
                }

            }
        }

        private int getSleepTime() {
            return (((ecgReader != null) && (ecgReader.isStarted())) || ((holterReader != null) && (holterReader.isStarted()))) ? 10000 : 50000;
        }

        /**
         * Liveness is judged first by packet age for a running, unpaused Holter reader, then for a
         * running ECG reader; with neither, the device is asked for its name. Example: last packet
         * at 100000 ms and now 111000 ms gives 11000, which is over 10000, so the device is
         * disconnected with deregistration.
         */
        private void disconnectDeviceIfNeed() throws IOException {
            if (communicationAPI != null) {
                if ((holterReader != null) && (holterReader.isStarted()) && !holterReader.isPaused()) {
                    long timeFromLastPacket = System.currentTimeMillis() - holterReader.lastPacketReceived();
                    if (timeFromLastPacket > 10000) {
                        AppLogger.d("Disconnecting device, because packets weren't received more than 10 seconds");
                        AppLogger.f("disconnectIfNeeded - holter reader", 1, false);
                        disconnectCurrentDevice(true);
                    }
                } else if ((ecgReader != null) && (ecgReader.isStarted())) {
                    long timeFromLastPacket = System.currentTimeMillis() - ecgReader.lastPacketReceived();
                    if (timeFromLastPacket > 10000) {
                        AppLogger.d("Disconnecting device, because packets weren't received more than 10 seconds");
                        AppLogger.f("Disconnecting device, because packets weren't received more than 10 seconds", 1, false);
                        disconnectCurrentDevice(true);
                    }
                } else {
                    String[] nameAndClass = communicationAPI.getDeviceNameClass(3, 9000L);
                    if (nameAndClass == null) {
                        AppLogger.f("disconnectIfNeeded check name - disconnect", 1, false);
                        AppLogger.d("Disconnecting device, because no response got");
                        disconnectCurrentDevice(true);
                    }
                }
            } else if (!reconnect) {
                AppLogger.d("Disconnecting device, because no connection established");
                AppLogger.f("Disconnecting device, because no connection established", 1, false);
                disconnectCurrentDevice(true);
            } else {
                AppLogger.v("Device kept for reconnect, continue");
            }
        }

    }

    public boolean isExternalMicConnected() {
        return SoundManager.isExternalMicConnected();
    }

    /**
     * Polls every second. Whenever no device with an id is recorded, it searches for an attached
     * USB device and connects it, passing a null activity, which connectDevice does not use.
     */
    private class MonitorUsbDevices extends Thread{

        @Override
        public void run() {
            while( !interrupted()) {
                CurrentDevice cdevice = getCurrentDevice();
                // Once a registration stores a non-blank id, retries stop. While the USB callback
                // is still pending, the 5 s in-progress guard in connectDevice keeps the next
                // polls from starting a second connect.
                if (cdevice == null || StringUtils.isBlank( cdevice.getDevId())){
                    Device dev = OTGManager.findOTGIxratecDevice(!AppController.getInstance(null).isFwOnUpdate());
                    if( dev != null ){
                        try {
                            AppLogger.f("MonitorUsbDevices - connect", 1, false);
                            OTGConnectionLogger.getInstance().onDeviceDetected();
                            DeviceManager.this.connectDevice(dev, null);
                        } catch (Exception e) {
                            AppLogger.e("Error on connecting USB device", e);
                        }
                    }
                }
                try {
                    Thread.sleep( 1000);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so that the loop exits on its next test.
                    Thread.currentThread().interrupt();
                    AppLogger.e("Error on connecting USB device", e);
                }
            }
        }
    }
}
