package com.ixratec.client.api;

/**
 * The service's answer about a device, passed unchanged to the page.
 */
public class GetDeviceInfoResponse implements BeeResponse {
    private String response;

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }
}
