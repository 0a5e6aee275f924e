/*
 * Writes a RecordInfoEntity twice to an .ri file through SQLiteUtils, then reads it back with no
 * Context and checks that every set field survives. It also checks that a read leaves the file's
 * modification time unchanged. Finally it opens the file as a plain SQLite database to check the
 * layout other readers rely on: one RecordInfo row, with columns in a fixed order and dates stored
 * as formatted text.
 */
package com.ixratec.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixratec.android.entities.RecordInfoEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.Date;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

@RunWith(com.torvebex.stubs.HostRunner.class)
public class SQLiteUtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void recordInfoIsWrittenAndReadBackWithoutContext() {
        File riFile = new File(context.getFilesDir(), "rec/20240101_120000.ri");
        // The rec folder under the files dir must exist before the write.
        riFile.getParentFile().mkdirs();
        RecordInfoEntity ri = new RecordInfoEntity();
        ri.setFilename("20240101_120000");
        ri.setPatientHash("p1");
        ri.setSamplingRate(500);
        ri.setHeight(170.5f);
        ri.setBeginTimeVisible(new Date(1704110400000L));
        // The extra 123 ms checks that milliseconds survive, since Date equality compares them.
        ri.setUpdateTimeGMT(new Date(1704110400123L));
        // The bytes 0 and -1 check that the name is stored as raw bytes and comes back unchanged.
        ri.setEncryptedName(new byte[]{1, 0, -1});
        SQLiteUtils.writeRecordInfo(ri, riFile, context);
        ri.setReportRequest("full");
        SQLiteUtils.writeRecordInfo(ri, riFile, context); // rewritten, still one row

        // A known modification time lets the next assert detect a read that writes to the file.
        riFile.setLastModified(1000000000000L);
        RecordInfoEntity read = SQLiteUtils.readRecordInfo(riFile, null);
        assertEquals(1000000000000L, riFile.lastModified()); // a read leaves the file as it is
        assertEquals("20240101_120000", read.getFilename());
        assertEquals("p1", read.getPatientHash());
        assertEquals(500, read.getSamplingRate());
        // A zero delta works because 170.5 is exact in a float.
        assertEquals(170.5f, read.getHeight(), 0f);
        assertEquals(ri.getBeginTimeVisible(), read.getBeginTimeVisible());
        assertEquals(ri.getUpdateTimeGMT(), read.getUpdateTimeGMT());
        assertArrayEquals(ri.getEncryptedName(), read.getEncryptedName());
        assertEquals("full", read.getReportRequest());

        // the file holds one RecordInfo row, its columns in pos order, as other readers expect
        SQLiteDatabase db = SQLiteDatabase.openDatabase(riFile.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor cursor = db.rawQuery("SELECT * FROM RecordInfo", null);
        // A count of 1 shows that the second write replaced the row rather than adding another.
        assertEquals(1, cursor.getCount());
        assertEquals(Arrays.asList("recordStruct_version", "filename", "formatID"),
                Arrays.asList(cursor.getColumnNames()).subList(0, 3));
        assertEquals("2024_01_01_12_00_00", cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndex("beginTimeVisible")) : null);
        cursor.close();
        db.close();
    }
}
