/*
 * Lists the file kinds, each pairing a status code with one or more extensions. Each code is a
 * distinct power of two.
 */
package com.ixratec.android;

public enum IxratecFile {

    SIGNAL_FILE(64, ".sig"),
    RECORD_INFO_FILE(2, "ri"),
    CALCULATION_FILE(4, "wz2"),
    REPORT_FILE(8, ".rep", ".pdf"),
    AUDIO_FILE(32, ".wav", ".mp3");

    private String[] extensions;

    private int statusCode;

    IxratecFile(int statusCode, String... exts) {
        this.extensions = exts;
        this.statusCode = statusCode;
    }

    public String[] getExtensions() {
        return extensions;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
