/*
 * Holds the fields of one GET_DEVICE_INFO call. BeeServiceAPI.call serializes its getters as JSON
 * without beeCredentials and method, and returns the answer as a GetDeviceInfoResponse.
 */
package com.ixratec.client.api;

import com.ixratec.client.rest.Method;

/**
 * Asks what the service knows about a device, given its id, class, firmware and number of wires.
 */
public class GetDeviceInfoRequest implements BeeRequest {
    /**
     * Used only for the headers and the signature, never in the body.
     */
    private BeeCredentials beeCredentials;
    private String deviceId;
    private String deviceClass;
    private String deviceFW;
    /**
     * Primitive int, so it is sent as 0 when never set, never as null.
     */
    private int numOfWires;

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
        // Chooses the URL path for every instance of this class.
        return Method.GET_DEVICE_INFO;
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

    public String getDeviceFW() {
        return deviceFW;
    }

    public void setDeviceFW(String deviceFW) {
        this.deviceFW = deviceFW;
    }

    public int getNumOfWires() {
        return numOfWires;
    }

    public void setNumOfWires(int numOfWires) {
        this.numOfWires = numOfWires;
    }
}
