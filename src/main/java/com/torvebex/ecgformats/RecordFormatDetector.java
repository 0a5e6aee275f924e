/*
 * Guesses a record's type from up to its first 64 characters, read with FileReader in the
 * platform's default charset. A leading '{' or '[' means REST_JSON, a fixed 14-character signature
 * at the start means HOLTER_BIN, and anything else UNKNOWN.
 */
package com.torvebex.ecgformats;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public final class RecordFormatDetector {

    private RecordFormatDetector() {}

    public static RecordType detect(File file) throws IOException {
        if (file == null) {
            throw new NullPointerException("File not specified");
        }

        RecordType type;
        char[] buf = new char[64];
        FileReader reader = new FileReader(file);

        try {
            // Slots that the read does not fill stay '\0', so an empty or very short file falls
            // through to UNKNOWN.
            reader.read(buf);
            type = detect(buf);
        } finally {
            reader.close();
        }

        return type;
    }

    private static RecordType detect(char[] buf) {
        RecordType type;

        if ('{' == buf[0] || '[' == buf[0]) {
            type = RecordType.REST_JSON;
        } else if ("Ixratec ECG v1".equals(new String(buf, 0, "Ixratec ECG v1".length()))) {
            type = RecordType.HOLTER_BIN;
        } else {
            type = RecordType.UNKNOWN;
        }

        return type;
    }
}
