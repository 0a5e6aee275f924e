/*
 * Request bean that carries the app version, device and OS version along with credentials; its
 * Method is always CHECK_FOR_APP_UPDATES.
 */
package com.ixratec.client.api;

import com.ixratec.client.rest.Method;

public class CheckForAppUpdatesRequest implements BeeRequest {
    /**
     * These fields are package-private, so code in the same package can read and write them
     * without the accessors.
     */
    String appVersion;
    String mobileDevice;
    String osVersion;

    /**
     * Credentials are null until setBeeCredentials is called.
     */
    private BeeCredentials beeCredentials;

    @Override
    public BeeCredentials getBeeCredentials() {
        return this.beeCredentials;
    }

    @Override
    public void setBeeCredentials(BeeCredentials beeCredentials) {
        this.beeCredentials = beeCredentials;
    }

    /**
     * The value is constant for the class, so every instance maps to the same Method whatever its
     * field values.
     */
    @Override
    public Method getMethod() {
        return Method.CHECK_FOR_APP_UPDATES;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getMobileDevice() {
        return mobileDevice;
    }

    public void setMobileDevice(String mobileDevice) {
        this.mobileDevice = mobileDevice;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

}
