/*
 * Holds a device's name, MAC, connection type and a product flag as a mutable bean, and is used
 * both for devices found by a Bluetooth scan and for attached USB devices. equals and hashCode use
 * the same three fields, so equal devices collapse to one entry in hash sets such as the set of
 * newly found devices.
 */
package com.torvebex.device;

/**
 * Value holder for a discovered or paired device. Identity is name, MAC and connection type; the
 * Ixratec flag is not part of it.
 */
public class Device {

    private String devName;
    private String devMac;
    private String connectionType;
    private boolean isIxratecProduct;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Device device = (Device) o;

        // Null-safe comparison: two null connection types count as equal, but a null and a
        // non-null value do not. The MAC and name checks below follow the same pattern.
        if (connectionType != null ? !connectionType.equals(device.connectionType)
                : device.connectionType != null) {
            return false;
        }
        if (devMac != null ? !devMac.equals(device.devMac) : device.devMac != null) {
            return false;
        }
        if (devName != null ? !devName.equals(device.devName) : device.devName != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Combines name, MAC and type in that order with the usual 31 multiplier. A null field
        // contributes 0, so equal objects always get equal hashes.
        int result = devName != null ? devName.hashCode() : 0;
        result = 31 * result + (devMac != null ? devMac.hashCode() : 0);
        result = 31 * result + (connectionType != null ? connectionType.hashCode() : 0);
        return result;
    }

    /**
     * Leaves all strings null and the flag false, so any two devices built this way are equal to
     * each other.
     */
    public Device() {
        super();
    }

    public Device(String devName, String devMac,
                  String connectionType, boolean isIxratecProduct) {
        this.devName = devName;
        this.devMac = devMac;
        this.connectionType = connectionType;
        this.isIxratecProduct = isIxratecProduct;
    }

    public String getDevName() {
        return devName;
    }

    /**
     * These setters change fields that hashCode reads, so a Device changed while it sits in a hash
     * set can no longer be found there.
     */
    public void setDevName(String devName) {
        this.devName = devName;
    }

    public String getDevMac() {
        return devMac;
    }

    public void setDevMac(String devMac) {
        this.devMac = devMac;
    }

    public String getConnectionType() {
        return connectionType;
    }

    public void setConnectionType(String connectionType) {
        this.connectionType = connectionType;
    }

    public boolean isIxratecProduct() {
        return isIxratecProduct;
    }

    public void setIsIxratecProduct(boolean isIxratecProduct) {
        this.isIxratecProduct = isIxratecProduct;
    }
}
