/*
 * Writes a 22-byte C struct into an array at an offset with one reused ValueKeeper, then reads it
 * back with a second parser over the same layout. Each writeNext or readNext advances to the next
 * element of the type list, and init checks the array has room for the whole struct after the
 * position.
 */
package com.torvebex.nativehelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/**
 * Writing and reading a C struct through one reused ValueKeeper: little-endian layout, signed and
 * unsigned types in their slots, zero-terminated strings.
 */
public class CStructParserTest {

    /**
     * Sizes 4 + 4 + 4 + 2 + 1 + 1 + 6 give 22 bytes.
     */
    private static final String STRUCT = "char[4],int32,uint32,int16,uchar,char,char[6]";

    @Test
    public void writesAndReadsBackThroughOneKeeper() {
        // Two leading bytes before the struct; at offset 2 the elements sit at 2, 6, 10, 14, 16,
        // 17 and 18, ending at byte 23.
        byte[] raw = new byte[2 + 22];
        CStructParser writer = new CStructParser();
        // init returns the struct's size in bytes.
        assertEquals(22, writer.init(STRUCT, raw, 2));

        ValueKeeper keeper = new ValueKeeper();
        keeper.setString("Dev");
        writer.writeNext(keeper);
        keeper.setInteger(0x01020304);
        writer.writeNext(keeper);
        keeper.setLongInteger(0xFFFFFFF0L);
        writer.writeNext(keeper);
        keeper.setInteger(-2);
        writer.writeNext(keeper);
        keeper.setInteger(200);
        writer.writeNext(keeper);
        keeper.setInteger(-1);
        writer.writeNext(keeper);
        keeper.setString("abcdefgh");
        writer.writeNext(keeper);
        // After the seventh element there is nothing left to write, so writeNext returns false.
        assertFalse(writer.writeNext(keeper));

        // little-endian at the given offset; a too long string is cut and zero-terminated
        assertEquals('D', raw[2]);
        // Byte 6 holds the low byte 0x04 of 0x01020304 and byte 9 the high byte 0x01; byte 14 is
        // 0xFE, the low byte of -2 as int16.
        assertEquals(4, raw[6]);
        assertEquals(1, raw[9]);
        assertEquals((byte) 0xF0, raw[10]);
        assertEquals((byte) 0xFE, raw[14]);
        // Byte 23 is the last byte of char[6]: "abcdefgh" is cut to "abcde" plus a zero
        // terminator.
        assertEquals(0, raw[23]);

        CStructParser reader = new CStructParser();
        reader.init(STRUCT, raw, 2);
        ValueKeeper read = reader.readNext();
        assertEquals("Dev", read.getString());
        // readNext hands back the same keeper each time, so values must be taken out before the
        // next read.
        assertSame(read, reader.readNext());
        assertEquals(0x01020304, read.getInteger());
        assertEquals(0xFFFFFFF0L, reader.readNext().getLongInteger());
        // the int slot was not touched by the uint32 read
        assertEquals(0x01020304, read.getInteger());
        assertEquals(-2, reader.readNextInt());
        assertEquals(200, reader.readNextInt());
        assertEquals(-1, reader.readNextInt());
        assertEquals("abcde", reader.readNextString());
        // Past the last element readNext returns null.
        assertNull(reader.readNext());
    }

    @Test
    public void skipsElements() {
        byte[] raw = new byte[22];
        raw[14] = 7;
        CStructParser parser = new CStructParser();
        parser.init(STRUCT, raw, 0);
        // readNext(4) lands on the fourth element, the int16 at byte 14.
        assertEquals(7, parser.readNext(4).getInteger());
    }

    @Test(expected = IllegalArgumentException.class)
    public void rejectsTooShortArray() {
        // 21 bytes are one short of the 22 the struct needs.
        new CStructParser().init(STRUCT, new byte[21], 0);
    }

    @Test(expected = IllegalArgumentException.class)
    public void rejectsArrayTooShortAfterThePosition() {
        // From position 2 only 20 of the 22 bytes remain.
        new CStructParser().init(STRUCT, new byte[22], 2);
    }
}
