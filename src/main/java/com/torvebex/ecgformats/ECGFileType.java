/*
 * Lists two ECG file types as plain enum constants, with no fields or behaviour.
 */
package com.torvebex.ecgformats;

public enum ECGFileType {
    E24,
    IXRATEC
}
