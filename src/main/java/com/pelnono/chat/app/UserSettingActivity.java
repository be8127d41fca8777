/*
 * Hosts the settings screen by placing a preference fragment, built from the settings XML
 * resource, into the activity's content area. While the activity exists it watches the default
 * shared preferences, and any change to any key clears the presence controller's global search and
 * the user controller's token. It also waits for a local ban broadcast, which switches to the
 * banned screen. Pause and resume flip a static running flag and the user's online presence. The
 * listeners registered in onCreate are removed in onDestroy.
 */
package com.pelnono.chat.app;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.pelnono.chat.app.broadcast.AppBannedReceiver;
import com.pelnono.chat.app.broadcast.ServiceBroadcastConstants;
import com.pelnono.chat.app.controller.PresenceController;
import com.pelnono.chat.app.controller.UserController;

public class UserSettingActivity extends AppCompatActivity {

    Context context = MyApplication.getAppContext();
    /**
     * The preference fragment writes to these same default preferences, so the listener registered
     * on this object hears edits made on this screen.
     */
    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    /**
     * Public and static; it is true from onCreate or onResume until the next onPause.
     */
    public static boolean running = false;

    /**
     * On a ban it opens the banned activity and finishes this one, so going back does not return
     * to settings.
     */
    private AppBannedReceiver banned = new AppBannedReceiver(
            new AppBannedReceiver.BannedCallback() {
                @Override
                public void onBanned() {
                    Intent banned = new Intent(getApplicationContext(),
                            AppBannedActivity.class);
                    startActivity(banned);
                    finish();
                }
            });

    /**
     * The key is never checked, so a change to any setting resets both the search and the token.
     */
    SharedPreferences.OnSharedPreferenceChangeListener listener = new SharedPreferences.OnSharedPreferenceChangeListener() {

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {

            // reset queries
            PresenceController.getInstance().removeGlobalSearch();

            // reset token
            UserController.getInstance().removeToken();

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        running = true;
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new SettingsFragment()).commit();
        // Registered through LocalBroadcastManager, so only in-process APP_BANNED broadcasts reach
        // it.
        LocalBroadcastManager.getInstance(this).registerReceiver(banned, new IntentFilter(ServiceBroadcastConstants.APP_BANNED));
        // Shared preferences hold their listeners weakly, so keeping the listener in a field keeps
        // it alive while the activity exists.
        sharedPrefs.registerOnSharedPreferenceChangeListener(listener);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }



    @Override
    protected void onPause() {
        running = false;
        // Presence goes offline before super.onPause, mirroring onResume, where it comes back
        // online after super.onResume.
        PresenceController.getInstance().changeOnline(false);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        running = true;
        PresenceController.getInstance().changeOnline(true);
    }

    @Override
    protected void onDestroy() {
        sharedPrefs.unregisterOnSharedPreferenceChangeListener(listener);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(banned);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar's up arrow acts as back; returning false for other items leaves them to
        // default handling.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return false;
    }

    /**
     * A static nested class, so the framework can recreate the fragment without an enclosing
     * activity instance.
     */
    public static class SettingsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.settings);
        }
    }


}
