/*
 * Settings screen. It hosts the preference fragment, and any change to the default
 * SharedPreferences makes the listener call UserController's removeToken. Its static running flag
 * is set in onCreate and onResume and cleared in onPause, and AppUtils.userOnline reads it;
 * presence is switched online and offline at the same points. A BannedEvent from the EventBus
 * replaces this screen with the banned screen. The registrations made in onCreate are undone in
 * onDestroy.
 */
package com.br.tallania;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.br.tallania.controller.PresenceController;
import com.br.tallania.controller.UserController;
import com.br.tallania.events.BannedEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class UserSettingActivity extends AppCompatActivity {

    Context context = MyApplication.getAppContext();
    /**
     * Read when the activity is constructed, so the application must already have stored its
     * context.
     */
    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    public static boolean running = false;

    /**
     * Kept in a field because SharedPreferences holds its listeners only weakly, so a listener
     * passed inline could be collected and stop firing. It runs on a change to any key.
     */
    SharedPreferences.OnSharedPreferenceChangeListener listener = new SharedPreferences.OnSharedPreferenceChangeListener() {

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {

            // Sends the notification setting with the user's config when it changed.
            UserController.getInstance().removeToken();

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        running = true;
        // The same preferences (R.xml.settings) as the earlier version's screen. The
        // PreferenceFragment writes to the default SharedPreferences, which is why the listener
        // above sees its edits.
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new com.pelnono.chat.app.UserSettingActivity.SettingsFragment()).commit();
        EventBus.getDefault().register(this);
        sharedPrefs.registerOnSharedPreferenceChangeListener(listener);
    }

    /**
     * Runs on the main thread so that startActivity and finish run there.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBannedEvent(BannedEvent event) {
        Intent banned = new Intent(getApplicationContext(), AppBannedActivity.class);
        startActivity(banned);
        finish();
    }

    @Override
    protected void onPause() {
        running = false;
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
        // Pairs with the registrations in onCreate, so the bus and the preferences stop holding
        // the destroyed activity.
        sharedPrefs.unregisterOnSharedPreferenceChangeListener(listener);
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return false;
    }
}
