package com.ixratec.android;

import android.content.Context;

import com.ixratec.android.entities.User;
import com.torvebex.sqlite.entities.Storage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(com.torvebex.stubs.HostRunner.class)
public class DBHelperTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds the smallest patient the tests need; lastRecord is milliseconds since the epoch.
     */
    private static User patient(String hashId, String name, long lastRecord) {
        User user = new User();
        user.setHashId(hashId);
        user.setName(name);
        user.setUserType("patient");
        user.setLastCreatedRecordTime(new Date(lastRecord));
        return user;
    }

    @Test
    public void userIsSavedAndReadBackWithEveryType() {
        // The apostrophe in the name and the quoted, multi-line anamnesis check that text is
        // stored and read back unchanged.
        User user = patient("p1", "O'Brien", 1700000000123L);
        user.setBirthDate(new Date(315532800000L));
        // The trailing 123 ms and 999 ms check that times keep millisecond precision.
        user.setUpdateTimeGMT(new Date(1700000001999L));
        // 182.5 and 77.25 are exact in binary floating point, so the zero-tolerance compares below
        // can hold.
        user.setHeight(182.5f);
        user.setWeight(77.25f);
        user.setGender(1);
        user.setForcedQuestionnaire(true);
        user.setPrintAllowed(true);
        user.setAnamnesis("line1\nline2 'quoted'");
        DBHelper.saveUser(user, context);

        User read = DBHelper.getUser("p1", context);
        assertEquals("O'Brien", read.getName());
        assertEquals(user.getBirthDate(), read.getBirthDate());
        assertEquals(user.getUpdateTimeGMT(), read.getUpdateTimeGMT());
        assertEquals(user.getLastCreatedRecordTime(), read.getLastCreatedRecordTime());
        assertEquals(182.5f, read.getHeight(), 0f);
        assertEquals(77.25f, read.getWeight(), 0f);
        assertEquals(1, read.getGender());
        assertTrue(read.isForcedQuestionnaire());
        assertTrue(read.isPrintAllowed());
        // Never set, so it must read back as false; likewise the unset email must read back as
        // null.
        assertFalse(read.isCanQuestionnaireBeStandalone());
        assertEquals(user.getAnamnesis(), read.getAnamnesis());
        assertNull(read.getEmail());

        // saving the same id again updates the one row
        read.setPrintAllowed(false);
        DBHelper.saveUser(read, context);
        assertFalse(DBHelper.getUser("p1", context).isPrintAllowed());
        // Empty criteria count every user, and there is only the one row.
        assertEquals(1, DBHelper.getUsersNumber(context, ""));
        // An unknown id gives null rather than throwing.
        assertNull(DBHelper.getUser("unknown", context));
    }

    @Test
    public void emptyInListMatchesNoUserAndTheListStaysMutable() {
        DBHelper.saveUser(patient("p1", "Patient", 1000L), context);
        // An empty id list must match no user, not every user.
        List<User> users = DBHelper.getAllUsers(context,
                DBHelper.buildInListCriteria("hash_id", new ArrayList<String>()), "", 0, 0);
        assertTrue(users.isEmpty());
        users.add(new User()); // AppController adds a patient account to this list
        // "x'y" checks that list values are quoted; only p1 exists, so one match.
        assertEquals(1, DBHelper.getAllUsers(context,
                DBHelper.buildInListCriteria("hash_id", Arrays.asList("p1", "x'y")), "", 0, 0).size());
    }

    @Test
    public void patientsBackupFileIsWrittenAndReadBack() {
        File backup = new File(context.getFilesDir(), "doc.dat");
        // The second save adds to the file rather than replacing it, and restores keep save order,
        // so p2 is at index 1.
        DBHelper.saveUsers(Arrays.asList(patient("p1", "One", 1000L)), backup, context);
        DBHelper.saveUsers(Arrays.asList(patient("p2", "Two", 2000L)), backup, context);
        List<User> restored = DBHelper.getAllUsers(backup, context);
        assertEquals(2, restored.size());
        assertEquals(new Date(2000L), restored.get(1).getLastCreatedRecordTime());
        // Writing the backup file leaves the database without users.
        assertTrue(DBHelper.getAllUsers(context, "", "", 0, 0).isEmpty());
    }

    @Test
    public void closingOneDaoDoesNotStopAnotherThreadReading() throws Exception {
        // The reader needs a row before its first read, or a null would look like a lost value.
        DBHelper.saveStorageValue(new Storage("k", "0"), context);
        final AtomicReference<Throwable> failure = new AtomicReference<Throwable>();
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    for (int i = 0; i < 300; i++) {
                        // each call closes its Dao, as every DBHelper method does
                        if (DBHelper.getStorageValue("k", context) == null) {
                            throw new AssertionError("value lost at read " + i);
                        }
                    }
                } catch (Throwable t) {
                    failure.set(t);
                }
            }
        });
        reader.start();
        for (int i = 0; i < 300; i++) {
            DBHelper.saveStorageValue(new Storage("k", String.valueOf(i)), context);
        }
        // Bounded so that a stuck reader cannot hang the run.
        reader.join(60000);
        assertNull(failure.get());
        // The last write of the loop wins.
        assertEquals("299", DBHelper.getStorageValue("k", context).getValue());
    }
}
