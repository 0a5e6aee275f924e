package com.ixratec.client.api;

import com.ixratec.client.rest.Method;

/**
 * Asks for the report requests of the signed-in user; only the credentials travel.
 */
public class GetReportRequestsRequest implements BeeRequest {
    /**
     * Null until set; this class does not check it.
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
     * Fixed by the class; unlike the list requests there is no page, limit or sort to set.
     */
    @Override
    public Method getMethod() {
        return Method.GET_REPORT_REQUESTS;
    }
}
