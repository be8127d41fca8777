/*
 * Shows a blocked screen with the date the user's ban ends, and polls the ban state every five
 * seconds while the screen is in the foreground. Once the ban is no longer in force, it sends the
 * user to MainActivity. onResume checks once immediately and otherwise starts a shared Timer, and
 * onPause stops it, so polling only runs between those two callbacks.
 */
package com.br.tallania;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.br.tallania.controller.UserController;
import com.br.tallania.entity.UserConfig;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crash.FirebaseCrash;

import java.text.DateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class AppBannedActivity extends Activity  {

    /**
     * Set true in onResume and false in onPause; because it is static, it reflects whichever
     * instance was last resumed or paused.
     */
    public static boolean running = false;

    /**
     * Static guard shared by every instance, so startCheck never schedules a second Timer while
     * one is live and stopCheck only cancels an existing one.
     */
    private static boolean timerCheckRunning = false;
    private static Timer timerCheck;

    private static final String TAG = "AppBannedActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        //apenas para inicializar
        UserController.getInstance().init();

        setContentView(R.layout.activity_main_blocked);

        TextView txt = (TextView) findViewById(R.id.txtBlocked);

        UserConfig me = UserController.getInstance().getUser().userConfig;

        // Date reads bannedTime as epoch milliseconds, and the result is formatted in the device's
        // default date-time style into the banned_until string.
        Date dataBanned = new Date(me.bannedTime);

        String banned = getResources().getString(R.string.banned_until,DateFormat.getDateTimeInstance().format(dataBanned));

        txt.setText(banned);

        Bundle bundle = new Bundle();
        bundle.putString("id", "AppBannedActivity");
        FirebaseAnalytics.getInstance(MyApplication.getAppContext()).logEvent("AppBannedActivity", bundle);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onCreate");
        running = true;

        // Checked on every resume, not just onCreate, so returning here after the ban expires
        // leaves at once instead of waiting for the first timer tick.
        boolean banned = UserController.getInstance().verifyAppBanned(false);
        if (!banned){
            Intent main = new Intent(getApplicationContext(), MainActivity.class);
            startActivity(main);
            finish();
        }else {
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


    private void startCheck(){
        if (!timerCheckRunning) {
            timerCheck = new Timer();
            // The first check runs 5000 ms after scheduling and then repeats every 5000 ms.
            timerCheck.schedule(new TimerTaskCheck(), 5000, 5000);
            timerCheckRunning = true;
        }
    }

    private void stopCheck(){
        if (timerCheckRunning){
            timerCheckRunning = false;
            timerCheck.purge();
            timerCheck.cancel();
        }
    }

    // Periodically checks whether the ban has been lifted and returns to the main screen
    class TimerTaskCheck extends TimerTask {
        @Override
        public void run() {
            try {
                // Runs on the Timer's own background thread; exceptions are caught so that thread
                // keeps running, and they are logged and reported.
                boolean banned = UserController.getInstance().verifyAppBanned(false);
                if (!banned){
                    stopCheck();
                    Intent main = new Intent(getApplicationContext(), MainActivity.class);
                    startActivity(main);
                    finish();
                }
            }catch (Exception e){
                Log.e("AppBanned",e.getMessage(),e);
                FirebaseCrash.report(e);
            }
        }
    }




}
