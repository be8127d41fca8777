/*
 * Lists the profiles the user has blocked and lets them mark entries to unblock, applying the
 * removals only when they confirm with the done action. onCreate registers with EventBus and asks
 * BlockProfileController for the list, whose result arrives as a BlockedListEvent on the main
 * thread. Rows removed with onDelete move from talks to unblock, and done unblocks each of them in
 * the background. Leaving with pending unblocks asks before discarding them, and a BannedEvent
 * redirects to AppBannedActivity.
 */
package com.br.tallania;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.br.tallania.controller.BlockProfileController;
import com.br.tallania.controller.PresenceController;
import com.br.tallania.entity.TalkChat;
import com.br.tallania.events.BannedEvent;
import com.br.tallania.events.BlockedListEvent;
import com.br.tallania.widget.adapter.BlockedListAdapter;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BlockedListActivity extends AppCompatActivity {

    public static boolean running = false;

    private static final String TAG = "BlockedList";

    private ListView list;
    private ProgressBar progressBar;

    private TextView txtEmpty;

    private BlockedListAdapter adapter;

    /**
     * Rows backing the adapter; the adapter is built over this same list, so changes to it show
     * after notifyDataSetChanged.
     */
    private List<TalkChat> talks = new ArrayList<TalkChat>();

    /**
     * Profiles removed from the screen but not yet unblocked; its size drives the discard prompt
     * in onBackPressed and the count logged in done.
     */
    private List<TalkChat> unblock = new ArrayList<TalkChat>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blocked_list);

        list = (ListView) findViewById(R.id.list);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        txtEmpty = (TextView) findViewById(R.id.txtEmpty);

        list.setVisibility(View.GONE);

        adapter = new BlockedListAdapter(this,talks);
        list.setAdapter(adapter);

        // Registered before list() is called so the reply event finds a subscriber; unregistered
        // in onDestroy.
        EventBus.getDefault().register(this);

        BlockProfileController.getInstance().list();

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBannedEvent(BannedEvent event) {
        Intent banned = new Intent(getApplicationContext(), AppBannedActivity.class);
        startActivity(banned);
        finish();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void loadedList(BlockedListEvent event) {
        // A null list is treated as a failed load, and the request is simply repeated while the
        // progress bar keeps showing.
        if (event.getTalks() == null){
            BlockProfileController.getInstance().list();
        }else {
            // Results are appended rather than replacing what is there; with zero rows, the empty
            // text is shown in place of the list.
            this.talks.addAll(event.getTalks());

            progressBar.setVisibility(View.GONE);
            list.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();

            if (talks.size() <= 0) {
                txtEmpty.setVisibility(View.VISIBLE);
                list.setVisibility(View.GONE);
            }
        }
    }

    public void done(){
        Bundle bundle = new Bundle();
        bundle.putString("unblock", String.valueOf(unblock.size()));
        FirebaseAnalytics.getInstance(MyApplication.getAppContext()).logEvent("unblock_list", bundle);

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                for(TalkChat t: unblock){
                    // Runs off the main thread with one remove call per pending profile, in the
                    // order the profiles were deleted from the list.
                    BlockProfileController.getInstance().remove(t.getIdProfile());
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                Toast.makeText(MyApplication.getAppContext(), R.string.changes_saved, Toast.LENGTH_SHORT).show();
                forceBackPressed();
                super.onPostExecute(aVoid);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void onDelete(View view){
        // The clicked view sits inside a row, so its parent is what the ListView can map to a
        // position; the item is read before talks.remove shifts later rows up.
        int position = list.getPositionForView((View) view.getParent());
        TalkChat t = (TalkChat) adapter.getItem(position);
        unblock.add(t);
        talks.remove(position);
        adapter.notifyDataSetChanged();
    }

    private void confirmDialog(){
        AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(getResources().getText(R.string.discard_changes_dialog_title))
                .setMessage(getResources().getText(R.string.discard_changes_dialog_content))
                .setPositiveButton(android.R.string.yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton)
                            {
                                // Confirming discards the pending unblocks by leaving through the
                                // base back handling, which skips the check in onBackPressed.
                                forceBackPressed();
                            }
                        })

                .setNegativeButton(android.R.string.no, null);
        dialog.show();

    }

    /**
     * Calls the inherited back handling directly, bypassing this class's override so no
     * confirmation is shown.
     */
    public void forceBackPressed(){
        super.onBackPressed();
    }

    @Override
    public void onBackPressed() {
        if (unblock != null && unblock.size() > 0){
            confirmDialog();
        }else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.edit_profile, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_done) {
            // done only starts the background removal; finish is requested straight away rather
            // than after the removal completes.
            done();
            finish();
        }else if (android.R.id.home == id) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // Presence is reported online while this screen is in the foreground and offline again in
        // onPause.
        running = true;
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
