package com.ixratec.client.api;

/**
 * The report requests of the signed-in user, as the service formats them.
 */
public class GetReportRequestsResponse implements BeeResponse {
    /**
     * Kept as one string; this class does not split or parse it into items.
     */
    private String response;

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }
}
