/*
 * Shows profile search results in a grid whose column count is fitted to the grid's measured
 * width. Tapping a profile opens ChatActivity with that profile. The first results come as a
 * serialized ArrayList of Search under the "conversa" extra. Pull-to-refresh and the search menu
 * action both run a new PresenceController search. Its callback swaps the adapter's list on the UI
 * thread and turns the refresh spinner off. The running flag and online presence follow onResume
 * and onPause.
 */
package com.pelnono.chat.app;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.GridView;

import com.google.firebase.crash.FirebaseCrash;
import com.pelnono.chat.app.controller.PresenceController;
import com.pelnono.chat.app.controller.TalkController;
import com.pelnono.chat.app.entity.TalkChat;
import com.pelnono.chat.app.entity.firebase.Search;
import com.pelnono.chat.app.entity.type.StatusType;
import com.pelnono.chat.app.widget.adapter.ResultSearchAdapter;

import java.util.ArrayList;
import java.util.List;

public class ResultSearchActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

    public static boolean running = false;

    private ResultSearchAdapter adapter = null;
    private GridView gridview;
    /**
     * Photo size and spacing are read in pixels from dimension resources in onCreate and used only
     * by the column calculation.
     */
    private int mPhotoSize;
    private int mPhotoSpacing;
    private SwipeRefreshLayout swipeRefreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_result_search);

        // The cast expects the extra to be an ArrayList of Search; the adapter uses this list
        // until a refresh replaces it.
        List<Search> searchList = (ArrayList<Search>) getIntent().getSerializableExtra("conversa");

        gridview = (GridView) findViewById(R.id.gridview);
        adapter = new ResultSearchAdapter(searchList);
        gridview.setAdapter(adapter);

        mPhotoSize = getResources().getDimensionPixelSize(R.dimen.photo_size);
        mPhotoSpacing = getResources().getDimensionPixelSize(R.dimen.photo_spacing);
        this.swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        this.swipeRefreshLayout.setOnRefreshListener(this);

        // This listener is used to get the final width of the GridView and then calculate the
        // number of columns and the width of each column. The width of each column is variable
        // since the GridView does not support a fixed column width.
        gridview.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        // The listener fires on every global layout, but a column count of 0 in
                        // the adapter means "not yet computed", so the sizing happens only once.
                        if (adapter.getNumColumns() == 0) {
                            // Integer division already drops the remainder. For example, a width
                            // of 1080 px with a 300 px photo and 10 px spacing gives 1080 / 310 =
                            // 3 columns.
                            final int numColumns = (int) Math.floor(
                                    gridview.getWidth() / (mPhotoSize + mPhotoSpacing));
                            // The count is 0 when the grid is narrower than one photo plus
                            // spacing, for example a width of 0 before layout. Skipping that case
                            // avoids a division by zero and leaves the work for a later layout
                            // pass.
                            if (numColumns > 0) {
                                // Continuing the example: 1080 / 3 - 10 = 350 px per column. That
                                // width is also used as the item height, which makes the cells
                                // square.
                                final int columnWidth = (gridview.getWidth() / numColumns) - mPhotoSpacing;
                                adapter.setNumColumns(numColumns);
                                adapter.setItemHeight(columnWidth);
                            }
                        }
                    }
                });

        // Open a chat with the selected profile
        gridview.setOnItemClickListener(new GridView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View v, final int position, final long id) {
                Search detail = (Search) adapter.getItem(position);

                // Builds a new conversation from the search hit: no last message, zero new
                // messages, status SENT and not blocked.
                TalkChat talkChat = new TalkChat();
                talkChat.setAge(detail.age);
                talkChat.setIdProfile(detail.id);
                talkChat.setBlocked(false);
                talkChat.setGender(detail.gender);
                talkChat.setImageProfile(detail.img);
                talkChat.setImageProfileThumb(detail.imgThumb);
                talkChat.setLastMessage(null);
                talkChat.setLastMessageId(0L);
                talkChat.setNews(0L);
                talkChat.setNick(detail.nick);
                talkChat.setLastUpdate(detail.lastUpdate);
                talkChat.setStatus(StatusType.SENT);
                talkChat.setTyping(false);

                // When a conversation with this profile already exists, the stored one replaces
                // the new object so that its history and counters are kept.
                if(TalkController.getInstance().talkingTo(detail.id)) {
                    talkChat = TalkController.getInstance().getTalk(detail.id);
                }
                Intent chat = new Intent(ResultSearchActivity.this, ChatActivity.class);
                Bundle extras = new Bundle();
                extras.putSerializable("conversa", talkChat);
                // "nova" is true only when no conversation with this profile exists yet.
                extras.putBoolean("nova", !TalkController.getInstance().talkingTo(detail.id));
                chat.putExtras(extras);
                startActivity(chat);
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if ((android.R.id.home) == id) {
            onBackPressed();
        } else if(R.id.search_action == id) {
            doSearch();
        }
        // Returns true for every item, whether it was handled or not.
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Add items to the action bar
        getMenuInflater().inflate(R.menu.result_search, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        running = true;
        PresenceController.getInstance().changeOnline(true);
    }

    @Override
    protected void onPause() {
        running = false;
        PresenceController.getInstance().changeOnline(false);
        super.onPause();
    }

    @Override
    public void onRefresh() {
        doSearch();
    }

    private void doSearch() {
        // The spinner is turned off again by either the done or the cancelled callback.
        this.swipeRefreshLayout.setRefreshing(true);

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // The callbacks may arrive on a thread other than the main one, so each UI change
                // is posted with runOnUiThread.
                PresenceController.SearchReturn searchReturn = new PresenceController.SearchReturn() {
                    @Override
                    public void done(final List<Search> searchList) {
                        try {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    swipeRefreshLayout.setRefreshing(false);
                                    adapter.setSearchList(searchList);
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        } catch (Exception ex) {
                            FirebaseCrash.report(ex);
                        }
                    }

                    @Override
                    public void cancelled() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                swipeRefreshLayout.setRefreshing(false);
                            }
                        });
                    }
                };

                // The background task only starts the search and returns at once; the results
                // arrive later through searchReturn.
                PresenceController.getInstance().search(searchReturn, 1, 0L);
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
