package com.torvebex.nativehelper;

import java.util.Arrays;

/**
 * Класс, включающий функции чтения переменных из массива байт
 */
public final class ReaderFunctions {
    private ReaderFunctions() {
    }

    public static int readUInt16(byte[] buf, int pos) {
        int value = buf[pos] & 0xff;
        value |= (buf[pos + 1] & 0xff) << 8;

        return value;
    }

    public static void writeUInt16(int value, byte[] buf, int pos) {
        buf[pos] = (byte) value;
        buf[pos + 1] = (byte) (value >> 8);
    }

    /**
     * @param buf масив байт
     * @param pos позиция первого младшего байта
     * @return считанное значение
     */
    public static int readInt16(byte[] buf, int pos) {
        int value = buf[pos] & 0xff;
        // The high byte is not masked, so the sign is kept: bytes FE FF give -2. readUInt16 gives
        // 65534 for the same bytes.
        value |= buf[pos + 1] << 8;

        return value;
    }

    public static void writeInt16(int value, byte[] buf, int pos) {
        buf[pos] = (byte) value;
        buf[pos + 1] = (byte) (value >> 8);
    }

    /**
     * @param buf масив байт
     * @param pos позиция байта
     * @return считанное значение
     */
    public static int readUChar(byte[] buf, int pos) {
        return buf[pos] & 0xff;
    }

    public static void writeChar(int value, byte[] buf, int offset) {
        buf[offset] = (byte) (value);
    }

    public static void writeUChar(int value, byte[] buf, int offset) {
        buf[offset] = (byte) (value & 0xff);
    }

    /**
     * @param buf масив байт
     * @param pos начальная позиция считывания
     * @return считанное значение
     */
    public static long readInt64(byte[] buf, int pos) {
        long result = 0;
        long bm = 0xff;

        for (int i = 0; i < 8; i++) {
            // The shift happens before the mask, so the mask drops the sign bits that the
            // byte-to-long widening spreads upward. Byte order is little-endian.
            result |= (long) buf[pos + i] << (8 * i) & bm;
            bm <<= 8;
        }

        return result;
    }

    public static void writeInt64(long value, byte[] buf, int offset) {
        long bm = 0xff;

        for (int i = 0; i < 8; i++) {
            buf[offset + i] = (byte) ((value & bm) >> (8 * i));
            bm <<= 8;
        }
    }

    public static int readInt32(byte[] buf, int pos) {
        int result = 0;
        int bm = 0xff;

        for (int i = 0; i < 4; i++) {
            // At i = 3 the mask is 0xFF000000, so the top byte sets the sign of the result.
            result |= buf[pos + i] << (8 * i) & bm;
            bm <<= 8;
        }

        return result;
    }

    public static void writeInt32(int value, byte[] buf, int offset) {
        int bm = 0xff;

        for (int i = 0; i < 4; i++) {
            buf[offset + i] = (byte) ((value & bm) >> (8 * i));
            bm <<= 8;
        }
    }

    public static long readUInt32(byte[] buf, int pos) {
        // Masking restores the unsigned value: FF FF FF FF gives 4294967295 rather than -1.
        return ReaderFunctions.readInt32(buf, pos) & 0xffffffffL;
    }

    public static void writeUInt32(long value, byte[] buf, int offset) {
        ReaderFunctions.writeInt32((int) value, buf, offset);
    }

    /**
     * @param buf    масив байт
     * @param pos    начальная позиция считывания
     * @param length количество символов
     * @return строка
     */
    public static String readString(byte[] buf, int pos, int length) {
        int i;
        // The read stops at the first zero byte or after length bytes, whichever comes first.
        // Bytes are decoded with the platform default charset.
        for (i = pos; i < (pos + length) && buf[i] != '\0'; i++) {
        }
        return new String(buf, pos, i - pos);
    }

    /**
     * Write String to buffer, end with zero. If string is null, write only zeros
     *
     * @param value  String to write
     * @param buf    Destination buffer
     * @param pos    Offset in buffer
     * @param length Maximum length of the string
     * @return length of the written string including the terminating zero, or length if value is null
     */
    public static int writeASCIIString(String value, byte[] buf, int pos, int length) {
        if (value == null) {
            Arrays.fill(buf, pos, pos + length, (byte) 0);
            return length;
        }

        int len;
        // When the string does not fit, one byte is kept for the zero. With length 4, "hello"
        // becomes "hel" followed by 0.
        if (length <= value.length()) {
            len = length - 1;   // truncate, leaving room for the terminator
        } else {
            len = value.length();
        }
        for (int i = 0; i < len; i++) {
            // Each char is cut to its low byte, so only ASCII text survives unchanged.
            buf[pos + i] = (byte) value.charAt(i);
        }
        buf[pos + len] = 0;  // zero terminated
        if (length > len) {
            // The remaining bytes up to length are zeroed, so old contents never follow the
            // string.
            Arrays.fill(buf, pos + len, pos + length, (byte) 0);
        }
        return len + 1;
    }

}
