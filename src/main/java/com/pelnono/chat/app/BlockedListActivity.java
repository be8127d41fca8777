/*
 * Lists the user's blocked profiles and lets the user mark rows for unblocking. Nothing changes in
 * BlockProfileController until Done is pressed. onCreate loads the list once, and onDelete moves a
 * row from talks into the pending unblock list. done() logs the count and removes each pending
 * profile on a background thread. Back or the home arrow with pending rows asks before discarding
 * them. A local "APP_BANNED" broadcast switches to AppBannedActivity, and the running flag and
 * online presence follow onResume and onPause.
 */
package com.pelnono.chat.app;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.pelnono.chat.app.broadcast.AppBannedReceiver;
import com.pelnono.chat.app.controller.BlockProfileController;
import com.pelnono.chat.app.controller.PresenceController;
import com.pelnono.chat.app.entity.TalkChat;
import com.pelnono.chat.app.widget.adapter.BlockedListAdapter;

import java.util.ArrayList;
import java.util.List;

public class BlockedListActivity extends AppCompatActivity {

    private static final String TAG = "BlockedList";

    /**
     * Static, so other classes can tell whether this screen is in the foreground: it is true
     * between onResume and onPause.
     */
    public static boolean running = false;

    private List<TalkChat> talks = new ArrayList<TalkChat>();
    /**
     * Holds rows removed from the screen but not yet unblocked. It is applied only by done();
     * leaving through the discard dialog drops it.
     */
    private List<TalkChat> unblock = new ArrayList<TalkChat>();
    private BlockedListAdapter adapter;
    private ListView list;
    private ProgressBar progressBar;
    private TextView txtEmpty;

    /**
     * runOnUiThread makes the switch to the banned screen on the main thread, whichever thread
     * delivers the callback.
     */
    private AppBannedReceiver banned = new AppBannedReceiver(new AppBannedReceiver.BannedCallback() {
        @Override
        public void onBanned() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent banned = new Intent(getApplicationContext(), AppBannedActivity.class);
                    startActivity(banned);
                    finish();
                }
            });
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blocked_list);

        this.list = (ListView) findViewById(R.id.list);
        this.progressBar = (ProgressBar) findViewById(R.id.progressBar);
        this.txtEmpty = (TextView) findViewById(R.id.txtEmpty);

        this.list.setVisibility(View.GONE);

        // The adapter is given the same talks list, so later adds and removes on talks appear
        // after notifyDataSetChanged.
        this.adapter = new BlockedListAdapter(this, talks);
        this.list.setAdapter(adapter);

        // Registered here and unregistered in onDestroy, so a ban is caught even while the screen
        // is paused.
        LocalBroadcastManager.getInstance(this).registerReceiver(banned, new IntentFilter("APP_BANNED"));

        // Load blocked profiles
        this.talks.addAll(BlockProfileController.getInstance().list());

        // Alimentar lista
        this.progressBar.setVisibility(View.GONE);
        // The list is shown first and then hidden again below if it turned out empty, with
        // txtEmpty shown in its place.
        this.list.setVisibility(View.VISIBLE);
        this.adapter.notifyDataSetChanged();

        // No talk
        if(this.talks.size()<=0) {
            this.txtEmpty.setVisibility(View.VISIBLE);
            this.list.setVisibility(View.GONE);
        }
    }

    public void done() {
        Bundle b=new Bundle();
        b.putString("unblock", String.valueOf(unblock.size()));
        FirebaseAnalytics.getInstance(MyApplication.getAppContext()).logEvent("unblock_list", b);

        // The removals run on the thread pool, and the toast appears only after all of them
        // finish. onOptionsItemSelected finishes the activity right after done(), so the task
        // outlives the screen and shows the toast with the application context.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                // One remove call per pending row: deleting two rows leads to two calls, each with
                // that row's profile id.
                for(TalkChat t : unblock) {
                    BlockProfileController.getInstance().remove(t.getIdProfile());
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                Toast.makeText(MyApplication.getAppContext(), R.string.changes_saved, Toast.LENGTH_SHORT).show();
                super.onPostExecute(aVoid);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void onDelete(View view) {
        // The clicked view's parent is the row view, and ListView maps that row to its position.
        // So the delete control has to sit directly inside the row layout.
        final int position = this.list.getPositionForView((View) view.getParent());
        TalkChat t = (TalkChat) this.adapter.getItem(position);
        this.unblock.add(t);
        // An int index picks the position-based List.remove, not remove(Object).
        this.talks.remove(position);
        this.adapter.notifyDataSetChanged();

        // No talk left
        if(this.talks.size()<=0) {
            this.txtEmpty.setVisibility(View.VISIBLE);
            this.list.setVisibility(View.GONE);
        }
    }

    private void confirmDialog() {

        // The dialog cannot be cancelled, so the user must choose. Yes leaves the screen and drops
        // the pending unblocks; No closes only the dialog and keeps them.
        AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(getResources().getText(R.string.discard_changes_dialog_title))
                .setMessage(getResources().getText(R.string.discard_changes_dialog_content))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        forceBackPressed();
                    }
                })
                .setNegativeButton(android.R.string.no, null);
        dialog.show();

    }

    /**
     * Calls the superclass directly, skipping the pending-changes check in onBackPressed, so the
     * dialog does not open again.
     */
    public void forceBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // unblock is set when the field is created, so in practice the size test decides whether
        // to ask.
        if(this.unblock!=null && this.unblock.size()>0) {
            confirmDialog();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.edit_profile, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Done saves and closes, then falls through to the superclass return value.
        if (R.id.action_done == id) {
            done();
            finish();
        } else if ((android.R.id.home) == id) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(banned);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        running = true;
        // The user shows as online while this screen is in the foreground and offline when it is
        // paused.
        PresenceController.getInstance().changeOnline(true);
        super.onResume();
    }

    @Override
    protected void onPause() {
        running = false;
        PresenceController.getInstance().changeOnline(false);
        super.onPause();
    }
}
