package com.ixratec.client.api;

/**
 * The service's answer about app updates, passed unchanged to the page.
 */
public class CheckForAppUpdatesResponse implements BeeResponse {
    /**
     * Kept as raw text, and any other field of the answer is ignored.
     */
    private String response;

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }
}
