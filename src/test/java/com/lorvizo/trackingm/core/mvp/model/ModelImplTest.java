package com.lorvizo.trackingm.core.mvp.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.selrivio.zain.bisalameh.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rx.Observable;

/** The rule every call rests on: a reply with "error" fails the call with the server's "data_error" text. */
@RunWith(RobolectricTestRunner.class)
public class ModelImplTest {

    private static String error(Observable<?> call) {
        try {
            call.toBlocking().first();
        } catch (RuntimeException e) {
            return e.getMessage();
        }
        fail("no error");
        return null;
    }

    @Test
    public void errorRepliesFailWithTheServersText() {
        TestSupport.start();
        ModelImpl model = new ModelImpl();
        assertEquals("Invalid user name or password", error(model.login("", "", TestSupport.LOGIN, "wrong")));

        String sid = model.login("", "", TestSupport.LOGIN, TestSupport.PASSWORD).toBlocking().first().getSid();
        model.logout("", "", sid).toBlocking().first();
        // an ended session, on the sid calls and on the login:key calls alike
        assertEquals("Invalid session", error(model.getGroups("", "", sid)));
        assertEquals("Invalid session", error(model.getReports("", "", sid)));
        assertEquals("Invalid session", error(model.logout("", "", sid)));
    }
}
