/*
 * The results RecordFormatDetector.detect can return; UNKNOWN covers unrecognised content.
 */
package com.torvebex.ecgformats;

public enum RecordType {
    REST_JSON,
    HOLTER_BIN,
    UNKNOWN
}
