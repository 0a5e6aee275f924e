/*
 * Bundles credentials with a device id, a device class and a numeric status, and getMethod always
 * returns NOTIFY_DEVICE_STATUS. The two strings start null, and nothing here checks them.
 */
package com.ixratec.client.api;

import com.ixratec.client.rest.Method;

/**
 * Reports the status of a device.
 */
public class NotifyDeviceStatusRequest implements BeeRequest {
    private BeeCredentials beeCredentials;
    private String deviceId;
    private String deviceClass;
    /**
     * An int code with no range check. Because it defaults to 0, an instance whose status was
     * never set reads the same as one set to 0.
     */
    private int deviceStatus;

    @Override
    public BeeCredentials getBeeCredentials() {
        return this.beeCredentials;
    }

    @Override
    public void setBeeCredentials(BeeCredentials beeCredentials) {
        this.beeCredentials = beeCredentials;
    }

    @Override
    public Method getMethod() {
        return Method.NOTIFY_DEVICE_STATUS;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceClass() {
        return deviceClass;
    }

    public void setDeviceClass(String deviceClass) {
        this.deviceClass = deviceClass;
    }

    public int getDeviceStatus() {
        return deviceStatus;
    }

    public void setDeviceStatus(int deviceStatus) {
        this.deviceStatus = deviceStatus;
    }
}
