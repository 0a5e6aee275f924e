package com.ixratec.client.api;

import com.ixratec.client.rest.Method;

/**
 * Tells the service that remote monitoring stopped; only the credentials travel.
 */
public class RemoteMonitorStopRequest implements BeeRequest {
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
     * Fixed by the class; unlike the start request, no id is carried to say which monitoring ends.
     */
    @Override
    public Method getMethod() {
        return Method.REMOTE_MONITOR_STOP;
    }
}
