package com.torvebex.device.communication;

/**
 * Bytes of one incoming reply. It starts as the whole inner frame as read, and
 * CommunicationProcessor swaps that for the payload alone before the listeners see it.
 */
public class Response {

    private byte[] responseData;

    /**
     * The array is held by reference; the swap replaces the reference, not its content.
     */
    public Response(byte[] responseData) {
        this.responseData = responseData;
    }

    public byte[] getResponseData() {
        return responseData;
    }

    public void setResponseData(byte[] responseData) {
        this.responseData = responseData;
    }
}
