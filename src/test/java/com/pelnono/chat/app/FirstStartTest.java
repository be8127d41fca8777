/*
 * Checks a fresh install's first launch: starting the main screen must sign a user in, create
 * user/<device id> whose userDetail nick is Anonymous, and show the empty talk list's text.
 */
package com.pelnono.chat.app;

import com.google.firebase.auth.FirebaseAuth;
import com.pelnono.chat.app.util.AppUtils;

import org.junit.Test;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class FirstStartTest extends FirebaseTest {

    @Test
    public void firstStartSignsInCreatesTheUserAndShowsTheTalkList() throws Exception {
        MainActivity main = startMain().get();

        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());
        Map<?, ?> user = (Map<?, ?>) read("user/" + AppUtils.getDeviceId());
        assertEquals("Anonymous", ((Map<?, ?>) user.get("userDetail")).get("nick"));
        assertTrue(TestHost.screenTexts(main).contains("No chats yet"));
    }
}
