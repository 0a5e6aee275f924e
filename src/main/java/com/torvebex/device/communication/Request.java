package com.torvebex.device.communication;

/**
 * Bytes of one outgoing command. It starts as the command payload (or null), and
 * CommunicationProcessor swaps that for the whole inner frame, which every resend writes as is.
 */
public class Request {

    private byte[] requestData;

    public Request() {
    }

    /**
     * The array is held by reference, not copied, so later changes by the caller show through.
     */
    public Request(byte[] requestData) {
        this.requestData = requestData;
    }

    public byte[] getRequestData() {
        return requestData;
    }

    public void setRequestData(byte[] requestData) {
        this.requestData = requestData;
    }
}
