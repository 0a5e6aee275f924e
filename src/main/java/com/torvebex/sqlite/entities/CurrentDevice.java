/*
 * An entity stored by the ORM in the current_device table: each annotated field is a column, and
 * externalAudio has no annotation, so it is never written. When the Dao loads a row it builds the
 * object through the no-argument constructor, so the microphone state always starts as
 * disconnected. Null strings are stored as NULL and read back as null.
 */
package com.torvebex.sqlite.entities;

import com.torvebex.sqlite.orm.SQLiteField;
import com.torvebex.sqlite.orm.SQLiteTable;

/**
 * Single-row table of the registered device: every instance keys itself with the id "current",
 * so saving one overwrites the only row.
 */
@SQLiteTable(tableName = "current_device")
public class CurrentDevice {

    /**
     * There is no setter; only the Dao's reflection writes this field. Because insertOrUpdate
     * replaces on a matching key, every save lands on the row "current".
     */
    @SQLiteField(columnName = "_id", id = true)
    private String id = "current";

    @SQLiteField(columnName = "dev_id")
    private String devId;

    @SQLiteField(columnName = "dev_name")
    private String devName;

    @SQLiteField(columnName = "dev_num")
    private String devNum;

    @SQLiteField(columnName = "dev_mac")
    private String devMac;

    @SQLiteField(columnName = "dev_type")
    private String devType;

    /**
     * "BT" or "USB"; empty (not null) on the placeholder made for an external microphone alone.
     */
    @SQLiteField(columnName = "connection_type")
    private String connectionType = "";

    @SQLiteField(columnName = "fw_version")
    private String fwVersion;

    /**
     * The Dao stores this as INTEGER 1 or 0 and reads any non-zero value back as true.
     */
    @SQLiteField(columnName = "ixratec_product")
    private boolean ixratecProduct;

    /**
     * monitoring and batteryStatus have setters but no getters here, so within this class their
     * values only leave through the Dao when a row is saved.
     */
    @SQLiteField(columnName = "monitoring")
    private int monitoring;

    @SQLiteField(columnName = "battery_status")
    private int batteryStatus;

    /**
     * vendorId and deviceId have no setters; they get values only when the Dao loads a row.
     * device_id (int) is a different column from dev_id (text).
     */
    @SQLiteField(columnName = "vendor_id")
    private int vendorId;

    @SQLiteField(columnName = "device_id")
    private int deviceId;

    /**
     * Run-time state of the external microphone; not stored.
     */
    private final ExternalAudio externalAudio = new ExternalAudio();

    public String getDevId() {
        return devId;
    }

    public void setDevId(String devId) {
        this.devId = devId;
    }

    public String getDevName() {
        return devName;
    }

    public void setDevName(String devName) {
        this.devName = devName;
    }

    public String getDevNum() {
        return devNum;
    }

    public void setDevNum(String devNum) {
        this.devNum = devNum;
    }

    public String getDevMac() {
        return devMac;
    }

    public void setDevMac(String devMac) {
        this.devMac = devMac;
    }

    public String getDevType() {
        return devType;
    }

    public void setDevType(String devType) {
        this.devType = devType;
    }

    public String getConnectionType() {
        return connectionType;
    }

    public void setConnectionType(String connectionType) {
        this.connectionType = connectionType;
    }

    public String getFwVersion() {
        return fwVersion;
    }

    public void setFwVersion(String fwVersion) {
        this.fwVersion = fwVersion;
    }

    public boolean isIxratecProduct() {
        return ixratecProduct;
    }

    public void setIxratecProduct(boolean ixratecProduct) {
        this.ixratecProduct = ixratecProduct;
    }

    public void setMonitoring(int monitoring) {
        this.monitoring = monitoring;
    }

    public void setBatteryStatus(int batteryStatus) {
        this.batteryStatus = batteryStatus;
    }

    public int getVendorId() {
        return vendorId;
    }

    public int getDeviceId() {
        return deviceId;
    }

    /**
     * Returns the same mutable object every time, so setConnected on it changes this entity, but
     * the change is never saved.
     */
    public ExternalAudio getExternalAudio() {
        return externalAudio;
    }

    /**
     * Whether an external microphone is plugged in.
     */
    public static class ExternalAudio {

        private boolean connected;

        public boolean isConnected() {
            return connected;
        }

        public void setConnected(boolean connected) {
            this.connected = connected;
        }
    }
}
