package com.torvebex.ecgformats;

public class Ixratec2Format {
    /**
     * This is the format identifier string for the second Ixratec ECG version.
     */
    public static final String FORMAT_NAME = "Ixratec ECG v2";

}
