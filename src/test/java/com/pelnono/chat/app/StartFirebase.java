package com.pelnono.chat.app;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Start runner (not a test; `bash build/start.sh firebase` runs it): starts the Firebase
 * version's MainActivity by intent on the stand-ins, prints the texts on screen and writes a
 * screenshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartFirebase {

    @Test
    public void start() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        TestHost.pump(3000);
        // drawing first also runs the drawer's slide (computeScroll), as a frame would
        String screenshot = TestHost.screenshot(activity, "firebase").getAbsolutePath();
        System.out.println("== " + activity.getClass().getName() + " shows:");
        for (String text : TestHost.screenTexts(activity)) System.out.println("  " + text);
        System.out.println("screenshot: " + screenshot);
    }
}
