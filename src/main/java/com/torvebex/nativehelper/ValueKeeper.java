package com.torvebex.nativehelper;

/**
 * Holder of one C struct value, with independent int, long and string slots (CStructParser fills
 * the slot that matches the element type).
 */
public class ValueKeeper {

    /**
     * Each slot is independent: setting one leaves the others; unset, the int and long read 0 and
     * the string null.
     */
    private int integer;

    private long longInteger;

    private String string;

    public int getInteger() {
        return integer;
    }

    public void setInteger(int integer) {
        this.integer = integer;
    }

    public long getLongInteger() {
        return longInteger;
    }

    public void setLongInteger(long longInteger) {
        this.longInteger = longInteger;
    }

    public String getString() {
        return string;
    }

    public void setString(String string) {
        this.string = string;
    }
}
