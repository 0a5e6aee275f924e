/*
 * Request bean that carries a host, a port and an int electrodes position plus credentials, and
 * always maps to REMOTE_ACCESS_PORT_CREATED.
 */
package com.ixratec.client.api;

import com.ixratec.client.rest.Method;

public class RemoteAccessPortCreatedRequest  implements BeeRequest{

    private BeeCredentials beeCredentials;

    /**
     * Unset ints default to 0 and host defaults to null, and the setters do no range or null
     * checks.
     */
    int port;

    int electrodesPosition;
    String host;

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
        // The value is fixed for the class and does not depend on the fields.
        return Method.REMOTE_ACCESS_PORT_CREATED;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getElectrodesPosition() {
        return electrodesPosition;
    }

    public void setElectrodesPosition(int electrodesPosition) {
        this.electrodesPosition = electrodesPosition;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }
}
