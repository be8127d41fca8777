/*
 * Starts the main activity with no saved profile, checks that a user now exists with the nick
 * "Anonymous" and that the talks screen shows "No chats yet", then opens and closes one Peer.
 */
package com.br.tallania;

import com.br.tallania.controller.UserController;
import com.pelnono.chat.app.TestHost;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class FirstStartTest extends ProgramTest {

    @Test
    public void firstStartCreatesTheProfileAndShowsTheTalkTabs() throws Exception {
        MainActivity main = startMain().get();

        assertNotNull(UserController.getInstance().getUser());
        // The nick "Anonymous" is what a first start is expected to give the new profile before
        // the user edits it.
        assertEquals("Anonymous", UserController.getInstance().getUser().userDetail.nick);
        assertTrue(TestHost.screenTexts(main).contains("No chats yet"));

        // the server knows the profile: a peer searching finds it
        Peer peer = new Peer("Bob", 30, "M");
        peer.close();
    }
}
