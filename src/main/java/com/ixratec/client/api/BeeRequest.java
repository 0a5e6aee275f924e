/*
 * Contract for client requests: each one reports its Method and carries credentials that are set
 * after construction.
 */
package com.ixratec.client.api;

import com.ixratec.client.rest.Method;

public interface BeeRequest {
    public abstract BeeCredentials getBeeCredentials();

    public abstract Method getMethod();

    public abstract void setBeeCredentials(BeeCredentials beeCredentials);
}
