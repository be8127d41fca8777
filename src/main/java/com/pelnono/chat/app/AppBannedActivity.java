/*
 * Shows until when the user's ban lasts, then keeps polling until the ban is lifted and opens
 * MainActivity. onCreate formats the user's bannedTime with the device's date-time format into the
 * banned_until text. onResume checks once: if the ban is already lifted it leaves at once,
 * otherwise it starts a repeating check every 5 seconds that onPause stops again. The static
 * running flag is true between onResume and onPause.
 */
package com.pelnono.chat.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crash.FirebaseCrash;
import com.pelnono.chat.app.controller.UserController;
import com.pelnono.chat.app.entity.firebase.UserConfig;

import java.text.DateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class AppBannedActivity extends Activity {

    private static final String TAG = "AppBannedActivity";
	public static boolean running = false;

    // Timers
    private static Timer timerCheck;
    /**
     * The flag and the timer are static, so they are shared by every instance. The flag keeps
     * repeated onResume calls from starting a second Timer.
     */
    private static boolean timerCheckRunning = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        UserController.getInstance().init();
		setContentView(R.layout.activity_main_blocked);

        TextView txt = (TextView) findViewById(R.id.txtBlocked);

        UserConfig me = UserController.getInstance().getUser().userConfig ;

        // Date reads bannedTime as milliseconds since the epoch.
        Date dataBanned = new Date(me.bannedTime);
        String banned = getResources().getString(R.string.banned_until, DateFormat.getDateTimeInstance().format(dataBanned));

        txt.setText(banned);

        Bundle b=new Bundle();
        b.putString("id", "AppBannedActivity");
        FirebaseAnalytics.getInstance(MyApplication.getAppContext()).logEvent("AppBannedActivity", b);
	}

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onCreate");
        AppBannedActivity.running = true;

        // Check blocked?
        boolean banned = UserController.getInstance().verifyAppBanned(false);

        // When the ban is over, the activity finishes after opening MainActivity, so this screen
        // does not stay on the back stack.
        if(!banned) {
            Intent main = new Intent(getApplicationContext(), MainActivity.class);
            startActivity(main);
            finish();
        } else {
            startCheck();
        }

        super.onResume();
    }

    @Override
    protected void onPause() {
        running = false;
        stopCheck();
        super.onPause();
    }

    // Timer task (periodic ban check)
    private void startCheck() {
        if(!timerCheckRunning) {
            timerCheck = new Timer();
            // The first check runs 5000 ms after scheduling, and later checks follow every 5000
            // ms.
            timerCheck.schedule(new TimerTaskCheck(), 5000L, 5000L);
            timerCheckRunning = true;
        }
    }

    private void stopCheck() {
        if(timerCheckRunning) {
            // The flag is cleared before the cancel so that a later startCheck can create a new
            // Timer. Cancel stops all future runs, and purge drops the cancelled tasks.
            timerCheckRunning = false;
            timerCheck.purge();
            timerCheck.cancel();
        }
    }

    class TimerTaskCheck extends TimerTask {
        @Override
        public void run() {
            try {
                // Check User blocked?
                boolean banned = UserController.getInstance().verifyAppBanned(false);

                // Not banned, close this screen and open main
                if(!banned) {
                    // This runs inside the timer's own task, so cancelling lets the current run
                    // finish and blocks any later one.
                    stopCheck();
                    Intent main = new Intent(getApplicationContext(), MainActivity.class);
                    startActivity(main);
                    finish();
                }
            } catch (Exception ex) {
                // Catching here stops an exception from ending the Timer's thread, which would
                // silently stop every later check.
                Log.e("AppBanned", ex.getMessage(), ex);
                FirebaseCrash.report(ex);
            }
        }
    }
}
