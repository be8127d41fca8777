/*
 * Lists the user's chats in a recycler view, showing either all of them or only favorites
 * depending on the "type" argument. Event-bus handlers keep that list in step with chat events.
 * loadMore reads rows off the main thread, and updateTalks then sorts and shows them, toggles the
 * empty-state panels and, on the favorites tab, the activity's tabs. A long press starts an action
 * mode for multi-selection. Taps then toggle rows, and the action menu can select all rows or
 * delete the selection after a confirmation dialog. The adapter's talk list is the shared state;
 * the add, update and delete handlers and updateTalks hold a lock on that list while editing it.
 */
package com.br.tallania;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.br.tallania.controller.TalkController;
import com.br.tallania.controller.UserController;
import com.br.tallania.dao.TalkDao;
import com.pelnono.chat.app.dialog.CallbackDialog;
import com.br.tallania.dialog.SearchDialog;
import com.br.tallania.entity.TalkChat;
import com.br.tallania.events.TalkAddedEvent;
import com.br.tallania.events.TalkDeletedEvent;
import com.br.tallania.events.TalkUpdatedEvent;
import com.br.tallania.events.TypingEvent;
import com.br.tallania.util.SerialUtils;
import com.br.tallania.widget.EndlessRecyclerViewScrollListener;
import com.br.tallania.widget.adapter.TalksAdapter;
import com.google.firebase.crash.FirebaseCrash;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TalksFragment extends Fragment implements RecyclerView.OnItemTouchListener, ActionMode.Callback {

    private final static String TAG = "TalksFragment";

    /**
     * Key of the fragment argument naming which list to show. Its value is compared with TALKS and
     * FAVORITES, case-insensitively everywhere except onAddTalkEvent, which uses an exact match.
     */
    public static final String TYPE = "type";
    public static final String TALKS = "talks";
    public static final String FAVORITES = "favorites";

    private LinearLayout noChats;
    private LinearLayout noFavorites;

    private RecyclerView list;

    /**
     * Inflated root kept across onCreateView calls, so the layout, adapter, listeners and first
     * load are set up only once per fragment instance.
     */
    private View view;

    /**
     * Guards loadMore so only one background load runs at a time. It is set before the task starts
     * and cleared in onPostExecute.
     */
    private boolean loadingMore = false;
    /**
     * Size of the most recent load result, and -1 until the first load finishes. The scroll
     * listener stops requesting loads once a load returns zero rows.
     */
    private long lastLoadSize = -1;

    private String type;
    private TalksAdapter adapter;

    /**
     * Non-null only while the multi-select action mode is showing. Tap handling and selection
     * titles depend on it.
     */
    private ActionMode actionMode;
    private GestureDetectorCompat gestureDetector;

    /**
     * Created on the thread that constructs the fragment; it is used to post list updates after a
     * load.
     */
    private Handler handler = new Handler();

    /**
     * Registers for bus events at construction, before any view exists, which is why each handler
     * checks the adapter for null. onDestroy unregisters.
     */
    public TalksFragment() {
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        if(view == null) {
            // The arguments must carry TYPE. Its value decides which controller list loadMore
            // reads and which empty panel updateTalks shows.
            type = getArguments().getString(TYPE);

            view = inflater.inflate(R.layout.activity_main_fragment_talks, container, false);

            Button button = (Button) view.findViewById(R.id.noChatsSearch);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SearchDialog dialog = new SearchDialog(getActivity(), new CallbackDialog() {
                        @Override
                        public void done(Object[] params) {
                            // The search result opens the results screen only when the
                            // show_result_in_list resource is true. params[0] is the result count,
                            // passed on as a long under "total_buscas" together with "nova" set to
                            // true.
                            if(getActivity().getResources().getBoolean(R.bool.show_result_in_list)){
                                int totalBusca = (int)params[0];
                                Intent nova = new Intent(getActivity(), ResultSearchActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putBoolean("nova",true);
                                bundle.putLong("total_buscas",totalBusca);
                                nova.putExtras(bundle);
                                getActivity().startActivity(nova);
                            }
                        }
                    });
                    dialog.onCreateDialog();
                }
            });

            noChats = (LinearLayout) view.findViewById(R.id.noChats);
            noFavorites = (LinearLayout) view.findViewById(R.id.noFavorites);

            list = (RecyclerView) view.findViewById(R.id.listViewChat);

            List<TalkChat> listTalks = new ArrayList<>();
            // The adapter starts empty and is filled by loadMore. The cast requires this fragment
            // to be hosted by MainActivity.
            adapter = new TalksAdapter((MainActivity)getActivity(),listTalks);
            list.setAdapter(adapter);

            LinearLayoutManager llm = new LinearLayoutManager(getActivity());
            list.setLayoutManager(llm);
            DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(list.getContext(),
                    llm.getOrientation());
            list.addItemDecoration(dividerItemDecoration);

            list.addOnItemTouchListener(this);
            gestureDetector = new GestureDetectorCompat(getActivity(), new RecyclerViewTalksOnGestureListener());

            EndlessRecyclerViewScrollListener scrollListener = new EndlessRecyclerViewScrollListener(llm) {
                @Override
                public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                    // Another load is requested only if the previous load was not empty and a user
                    // is present. A lastLoadSize of -1, meaning no load has finished yet, also
                    // passes.
                    if((lastLoadSize != 0) && (UserController.getInstance().getUser() != null) ){
                        loadMore();
                    }
                }
            };

            list.addOnScrollListener(scrollListener);
            // Initial load, run once because this block only executes while view is null.
            loadMore();

        }

        return view;
    }

    /**
     * Ends the selection mode from outside the fragment. finish also leads to onDestroyActionMode,
     * which clears the selections.
     */
    public void closeActionMode(){
        if(actionMode != null){
            actionMode.finish();
            MainActivity.ON_ACTION_MODE = false;
        }
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        // Feeds every touch to the gesture detector for tap and long-press detection. Returning
        // false leaves the recycler to handle scrolling and row touches itself.
        this.gestureDetector.onTouchEvent(e);
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.main_action, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // false means the menu was not changed here.
        return false;
    }

    @Override
    public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {

        if (item.getItemId() == R.id.select_all) {

            // Toggles only rows not yet selected, so select-all adds to the selection instead of
            // flipping it. Selection is keyed by the talk id cast to int, e.g. a talk with id 42
            // is looked up under key 42.
            if (adapter.getItemCount() > 0) {
                for (int i = 0; i < adapter.getItemCount(); i++) {
                    TalkChat t = adapter.getTalks().get(i);
                    int talkId = new Long(t.getId()).intValue();
                    boolean contains = adapter.getSelectedIds().get(talkId, false);
                    if (!contains) {
                        myToggleSelection(i);
                    }

                }
            }
            // The title shows the selected count after the loop.
            int checkedCount = adapter.getSelectedItemCount();
            mode.setTitle(String.valueOf(checkedCount));

        } else if (item.getItemId() == R.id.delete) {

            final CharSequence[] items = {getActivity().getResources().getString(R.string.delete_chat_fav_confirm)};
            // Holds ids added by the dialog's checkbox handler. The delete step reads only whether
            // it is empty.
            final ArrayList selectedItems = new ArrayList();

            final boolean isFavoriteTab = type.equalsIgnoreCase(FAVORITES);

            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.delete_chat_confirm)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            SparseBooleanArray selected = adapter.getSelectedIds();
                            List<TalkChat> toDelete = new ArrayList<>();

                            // Walks the selected keys from last to first. Each key is a talk id,
                            // which getItemById maps back to its talk.
                            for (int i = (selected.size() - 1); i >= 0; i--) {

                                TalkChat talkChat = adapter.getItemById(selected.keyAt(i));

                                // Non-favorites, and any talk when on the favorites tab, are
                                // always collected. A favorite selected from the talks tab is
                                // collected only while selectedItems is empty, e.g. with the
                                // checkbox ticked such a favorite stays.
                                if( ! (talkChat.isFavorite() && ! isFavoriteTab)){
                                    toDelete.add(talkChat);
                                }
                                else {
                                    if(selectedItems.size()<=0){
                                        toDelete.add(talkChat);
                                    }
                                }
                            }

                            // Each collected talk is deleted through the controller and then
                            // removed from the adapter's list.
                            for (TalkChat t : toDelete) {
                                TalkController.getInstance().delete(t);
                                adapter.getTalks().remove(t);
                                adapter.notifyDataSetChanged();
                            }

                            // The toast counts the talks actually deleted, which can be fewer than
                            // the number selected.
                            Toast.makeText(MyApplication.getAppContext(),""+toDelete.size()+" "+getResources().getString(R.string.deleted),Toast.LENGTH_SHORT).show();
                            // Finishing the mode runs onDestroyActionMode, which clears the
                            // selection and the activity flag.
                            mode.finish();

                        }
                    }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mode.finish();
                        }
                    });

            // The favorites checkbox is offered only on the talks tab; on the favorites tab every
            // selected talk is deleted regardless.
            if( ! isFavoriteTab){
                dialog.setMultiChoiceItems(items, null,
                        new DialogInterface.OnMultiChoiceClickListener() {
                            public void onClick(DialogInterface dialog, int indexSelected,
                                                boolean isChecked) {
                                // indexSelected is a position in the one-item checkbox list, so it
                                // is 0 and reads the first talk in the adapter.
                                TalkChat t = adapter.getTalks().get(indexSelected);
                                int id = new Long(t.getId()).intValue();
                                if (isChecked) {
                                    selectedItems.add(id);
                                } else if (selectedItems.contains(id)) {
                                    selectedItems.remove(Integer.valueOf(id));
                                }
                            }
                        });
            }

            dialog.create().show();

        }

        return true;
    }

    /**
     * Runs whenever the mode finishes, whether through delete, cancel, an emptied selection or
     * closeActionMode, and resets all selection state.
     */
    @Override
    public void onDestroyActionMode(ActionMode mode) {
        MainActivity.ON_ACTION_MODE = false;
        actionMode = null;
        adapter.clearSelections();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateTalkEvent(final TalkUpdatedEvent event) {

        Log.d(TAG, "onUpdateTalkEvent");

        if(event.getTalkChat() != null){

            TalkChat talkChatClone = SerialUtils.cloneObject(event.getTalkChat());

            try {
                if(adapter != null && adapter.getTalks() != null) {
                    List<TalkChat> talks = adapter.getTalks();
                    synchronized (talks){
                        boolean exit = false;

                        // Replaces the row with the same id in place. exit records whether the
                        // talk was already present.
                        for (int i = 0; i < talks.size(); i++) {
                            TalkChat t = talks.get(i);
                            if (t.getId() == talkChatClone.getId()) {
                                talks.set(i, talkChatClone);
                                exit = true;
                                break;
                            }
                        }

                        //se estiver na aba favorites
                        if (type.equalsIgnoreCase(FAVORITES)) {
                            //se a atualização tiver sido efetuada em uma conversa que não é favorita
                            if (!talkChatClone.isFavorite()) {
                                // On the favorites tab a talk that is no longer a favorite is
                                // removed. The row removed is the first whose id matches or whose
                                // profile id matches ignoring case.
                                TalkChat remove = null;
                                for (TalkChat t : talks) {
                                    synchronized (t) {
                                        if (t != null && talkChatClone != null) {
                                            if (t.getId() == talkChatClone.getId()) {
                                                remove = t;
                                                break;
                                            }
                                            else if (t.getIdProfile() != null && talkChatClone.getIdProfile() != null &&
                                                    t.getIdProfile().equalsIgnoreCase(talkChatClone.getIdProfile())) {
                                                remove = t;
                                                break;
                                            }
                                        }
                                    }
                                }

                                if (remove != null) {
                                    talks.remove(remove);
                                }

                            } else {
                                //caso ainda não tenha sido carregada nesse fragment
                                if (!exit) {
                                    // A newly favorited talk that is not yet in this list is
                                    // appended; updateTalks then sorts it into place.
                                    talks.add(talkChatClone);
                                }
                            }
                        }

                        // Called on every update, even when no row matched, so the order and the
                        // empty panels follow the change.
                        updateTalks();
                    }

                }
            } catch (Exception e) {
                // Any failure is reported to Firebase Crash and swallowed, and the handler simply
                // returns.
                FirebaseCrash.report(e);
            }
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAddTalkEvent(final TalkAddedEvent event) {

        Log.d(TAG, "onAddTalkEvent");

        //só deve adicionar à aba 'talks'
        if(type != null && type.equals(TALKS)) {
            // Reached only on the talks tab, where the type is compared case-sensitively. A talk
            // whose id is already listed is ignored, so repeated events add its row only once.
            if (event.getTalkChat() != null) {

                TalkChat talkChatClone = SerialUtils.cloneObject(event.getTalkChat());

                try {
                    if (adapter != null && adapter.getTalks() != null) {
                        List<TalkChat> talks = adapter.getTalks();
                        synchronized (talks) {
                            boolean contains = false;
                            for (TalkChat t : talks) {
                                synchronized (t) {
                                    if (t.getId() == talkChatClone.getId()) {
                                        contains = true;
                                        break;
                                    }
                                }
                            }
                            // updateTalks runs only when a row was added.
                            if (contains == false) {
                                talks.add(talkChatClone);
                                updateTalks();
                            }
                        }
                    }
                } catch (Exception e) {
                    FirebaseCrash.report(e);
                }

            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeleteTalkEvent(final TalkDeletedEvent event) {

        Log.d(TAG, "onDeleteTalkEvent");

        if(event.getTalkChat() != null) {
            TalkChat talkChatClone = SerialUtils.cloneObject(event.getTalkChat());
            try {
                if (adapter != null && adapter.getTalks() != null) {
                    List<TalkChat> talks = adapter.getTalks();
                    synchronized (talks) {
                        TalkChat remove = null;
                        // Uses the same matching rule as the favorites removal in
                        // onUpdateTalkEvent: the first row with the same id, or with the same
                        // profile id ignoring case.
                        for (TalkChat t : talks) {
                            synchronized (t) {
                                if (t != null && talkChatClone != null) {
                                    if (t.getId() == talkChatClone.getId()) {
                                        remove = t;
                                        break;
                                    }
                                    else if (t.getIdProfile() != null && talkChatClone.getIdProfile() != null &&
                                            t.getIdProfile().equalsIgnoreCase(talkChatClone.getIdProfile())) {
                                        remove = t;
                                        break;
                                    }
                                }
                            }
                        }

                        if (remove != null) {
                            talks.remove(remove);
                            updateTalks();
                        }
                    }
                }
            }catch(Exception e){
                FirebaseCrash.report(e);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTypingEvent(final TypingEvent event){
        try {
            if (adapter != null) {
                // The event's contents are not used; every visible row is rebound.
                adapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            FirebaseCrash.report(e);
        }
    }

    /**
     * Shows or hides the activity's tabs on the UI thread. It is skipped when getActivity returns
     * null, i.e. when the fragment is detached.
     */
    private void updateTabs(final boolean show){
        try {
            if(getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((MainActivity)getActivity()).showHideTabs(show);
                    }
                });
            }
        } catch (Exception e) {
            FirebaseCrash.report(e);
        }
    }

    /**
     * Ignores positions outside the list, such as -1 when a tap lands on no row. Deselecting the
     * last row ends the action mode and resets its state.
     */
    private void myToggleSelection(int idx) {

        try {
            if (idx >= 0 && adapter.getTalks().size() > 0 && adapter.getTalks().size() > idx) {
                adapter.toggleSelection(idx);
                actionMode.setTitle(String.valueOf(adapter.getSelectedItemCount()));
                if (adapter.getSelectedItemCount() == 0) {
                    actionMode.finish();
                    actionMode = null;
                    MainActivity.ON_ACTION_MODE = false;
                    adapter.clearSelections();
                }
            }
        } catch (Exception e) {
            FirebaseCrash.report(e);
        }
    }

    /**
     * Reads the whole list for this tab off the main thread and appends it to the adapter. While a
     * load is running, further calls are dropped by the loadingMore flag.
     */
    public void loadMore(){

        Log.d(TAG, "loadMore");

        if(!loadingMore) {
            loadingMore = true;

            new AsyncTask<Void,Void,List<TalkChat>>() {

                @Override
                protected List<TalkChat> doInBackground(Void... params) {
                    List<TalkChat> listTalkChat;

                    // The talks tab reads list(); any other type reads listFavorites().
                    if (type.equalsIgnoreCase(TALKS)) {
                        listTalkChat = TalkController.getInstance().list();
                    } else {
                        listTalkChat = TalkController.getInstance().listFavorites();
                    }

                    // Written on the background thread and read by the scroll listener. A zero
                    // here stops further loads.
                    lastLoadSize = listTalkChat.size();
                    return listTalkChat;
                }

                protected void onPostExecute(final List<TalkChat> listTalkChat) {
                    if(listTalkChat != null){
                        // onPostExecute already runs on the main thread; posting defers the append
                        // to a later message on the handler's queue.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                adapter.getTalks().addAll(listTalkChat);
                                updateTalks();
                            }
                        });
                    }
                    // Cleared right away, before the posted append runs.
                    loadingMore = false;
                }

            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        }

    }

    /**
     * Sorts the adapter list with TalkDao.sortTalks, redraws it and chooses what is visible: the
     * list when it has rows, otherwise the empty panel for this tab. On the favorites tab it also
     * shows the tabs only while at least one favorite exists.
     */
    public void updateTalks() {

        try {
            if (adapter != null && adapter.getTalks() != null) {
                // Holds the same lock as the event handlers, so sorting does not interleave with
                // their edits.
                synchronized (adapter.getTalks()) {
                    TalkDao.sortTalks(adapter.getTalks());
                    adapter.notifyDataSetChanged();
                    if (adapter.getTalks().size() > 0) {
                        if (type.equalsIgnoreCase(FAVORITES)) {
                            noFavorites.setVisibility(View.GONE);
                        } else {
                            noChats.setVisibility(View.GONE);
                        }
                        list.setVisibility(View.VISIBLE);
                    } else {
                        if (type.equalsIgnoreCase(FAVORITES)) {
                            noFavorites.setVisibility(View.VISIBLE);
                        } else {
                            noChats.setVisibility(View.VISIBLE);
                        }
                        list.setVisibility(View.GONE);
                    }

                    if (type.equalsIgnoreCase(FAVORITES)){
                        updateTabs(adapter.getTalks().size() > 0);
                    }
                }
            }
        } catch (Exception e) {
            FirebaseCrash.report(e);
        }
    }

    /**
     * Turns raw touches into selection changes. While action mode is on, a confirmed single tap
     * toggles the row under it; a long press starts action mode and selects the pressed row.
     */
    private class RecyclerViewTalksOnGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {

            View view = list.findChildViewUnder(e.getX(), e.getY());
            int idx = list.getChildAdapterPosition(view);

            boolean tapConfirmed;

            if (actionMode != null) {
                myToggleSelection(idx);
                tapConfirmed = true;
            } else {
                // Outside action mode the tap is left to the default implementation.
                tapConfirmed = super.onSingleTapConfirmed(e);
            }

            return tapConfirmed;
        }


        @Override
        public void onLongPress(MotionEvent e) {

            View view = list.findChildViewUnder(e.getX(), e.getY());

            // A long press while already selecting does nothing. The mode must exist before
            // myToggleSelection, which sets its title.
            if (actionMode == null) {
                actionMode = ((MainActivity) getActivity()).startSupportActionMode(TalksFragment.this);
                MainActivity.ON_ACTION_MODE = true;
                int idx = list.getChildAdapterPosition(view);
                myToggleSelection(idx);
                super.onLongPress(e);
            }
        }
    }


    /**
     * Exposes the adapter, which is null until onCreateView has run.
     */
    public TalksAdapter getAdapter() {
        return adapter;
    }
}
