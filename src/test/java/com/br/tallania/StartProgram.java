package com.br.tallania;

import android.view.View;

import com.pelnono.chat.app.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Start runner (not a test; `bash build/start.sh` runs it): starts the program's launcher
 * activity with the broker and the chat-server stand-in running, prints the texts on screen
 * and writes a screenshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartProgram {

    @Test
    public void start() throws Exception {
        TestHost.bindMqttService();
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        try {
            TestHost.waitFor("the main screen", 30000, () -> activity.findViewById(R.id.fab).getVisibility() == View.VISIBLE);
        } catch (AssertionError e) {
            System.out.println(e.getMessage());
        }
        TestHost.pump(1000);
        // drawing first also runs the drawer's slide (computeScroll), as a frame would
        String screenshot = TestHost.screenshot(activity, "program").getAbsolutePath();
        System.out.println("== " + activity.getClass().getName() + " shows:");
        for (String text : TestHost.screenTexts(activity)) System.out.println("  " + text);
        System.out.println("screenshot: " + screenshot);
    }
}
