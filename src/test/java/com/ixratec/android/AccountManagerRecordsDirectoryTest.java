package com.ixratec.android;

import android.content.Context;
import android.os.Environment;

import com.ixratec.android.entities.BeeServiceKeys;
import com.ixratec.android.entities.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Date;

import static org.junit.Assert.assertEquals;

@RunWith(com.torvebex.stubs.HostRunner.class)
public class AccountManagerRecordsDirectoryTest {

    @Test
    public void recordsDirectoryDefaultsUnderIxratecAndAChosenOneIsKept() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        User doctor = new User();
        doctor.setHashId("doc");
        doctor.setEmail("Doc@Example.org");
        DBHelper.saveUser(doctor, context);
        BeeServiceKeys keys = new BeeServiceKeys();
        keys.setUserId("doc");
        keys.setExpires(new Date(System.currentTimeMillis() + 3600000L));
        DBHelper.saveBeeKeys(keys, context);

        AccountManager accountManager = new AccountManager(context);
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Ixratec/doc@example.org",
                accountManager.getRecordsDirectory().getAbsolutePath());

        File chosen = new File(context.getFilesDir(), "records");
        accountManager.setRecordsDirectory(chosen);
        assertEquals(chosen, new AccountManager(context).getRecordsDirectory());
    }
}
