package com.ixratec.android;

import android.content.Context;

import com.ixratec.android.entities.BeeServiceKeys;
import com.ixratec.android.entities.User;
import com.ixratec.client.BeeClientException;
import com.torvebex.stubs.cloud.CloudStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(com.torvebex.stubs.HostRunner.class)
public class AccountManagerCloudTest {

    private Context context;
    private AccountManager accountManager;

    @Before
    public void setUp() {
        CloudStandIn.start();
        context = RuntimeEnvironment.getApplication();
        accountManager = new AccountManager(context);
    }

    @Test
    public void loginStoresKeysAndUser() throws Exception {
        accountManager.login("Doctor@Example.org", "heart-123");

        List<BeeServiceKeys> keys = DBHelper.getBeeKeys(context);
        assertEquals(1, keys.size());
        assertTrue(keys.get(0).getExpires().after(new Date()));
        User doctor = accountManager.getCurrentUser();
        assertEquals(keys.get(0).getUserId(), doctor.getHashId());
        assertEquals("doctor@example.org", doctor.getEmail());
        assertEquals("doctor", doctor.getUserType());
        assertEquals("[]", doctor.getReportRequests());
    }

    @Test
    public void cloudErrorsBecomeTheirCodes() throws Exception {
        assertCode(103, () -> accountManager.prepareStudyUpload("study"));
        assertCode(101, () -> accountManager.login("doctor@example.org", "wrong"));
        assertCode(100, () -> accountManager.login("nobody@example.org", "heart-123"));
        assertFalse(accountManager.isUserLoggedIn());
    }

    private interface CloudCall {
        void run() throws Exception;
    }

    private static void assertCode(int code, CloudCall call) throws Exception {
        try {
            call.run();
            fail("no error, expected code " + code);
        } catch (BeeClientException e) {
            assertEquals(String.valueOf(e.getCause()), code, e.getCode());
        }
    }
}
