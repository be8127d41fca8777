/*
 * Shows a cancelable loader and starts a profile search through PresenceController, then waits on
 * EventBus for the result whose token matches the one this dialog stored. A resource flag picks
 * the mode: in list mode a non-empty ResultSearchListEvent closes the loader and calls the
 * callback with the search count; in single mode a ResultSearchEvent is turned into a TalkChat and
 * a Presence and ChatActivity is started. Empty results start a delayed retry on a background
 * thread, which replaces token. onCreateDialog must run first, since it registers with EventBus
 * and sets token; cancelling unregisters and sets cancel.
 */
package com.br.tallania.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;

import com.br.tallania.ChatActivity;
import com.br.tallania.R;
import com.pelnono.chat.app.dialog.BaseDialog;
import com.pelnono.chat.app.dialog.CallbackDialog;
import com.br.tallania.controller.PresenceController;
import com.br.tallania.entity.Presence;
import com.br.tallania.entity.Search;
import com.br.tallania.entity.TalkChat;
import com.br.tallania.entity.type.StatusType;
import com.br.tallania.events.ResultSearchEvent;
import com.br.tallania.events.ResultSearchListEvent;
import com.google.firebase.crash.FirebaseCrash;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SearchDialog extends BaseDialog {
    private static final String TAG = "SearchDialog";
    /**
     * Static, so it is shared by every instance and never reset here; it counts each
     * onCreateDialog call in the process and is handed on as the number of searches.
     */
    private static int count = 0;
    /**
     * Token returned by the latest search request; retry threads overwrite it, so only the newest
     * request's result matches.
     */
    private String token;
    /**
     * Set on cancel and reset by each onCreateDialog, so a new search is handled again.
     */
    private boolean cancel = false;
    /**
     * Kept across calls so a repeated onCreateDialog reuses a loader still on screen instead of
     * stacking a second one.
     */
    private Dialog alert;

    public SearchDialog(final Context context, final CallbackDialog callback) {
        super(context, null, callback);
    }

    @Override
    public Dialog onCreateDialog() {
        cancel = false;
        // A second call while the loader shows finds this dialog registered already.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        AlertDialog.Builder alertDialogBuilder;
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View promptView = layoutInflater.inflate(R.layout.loader_main, null);

        alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setView(promptView);

        // Setup a dialog window
        alertDialogBuilder.setCancelable(true)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Back press or touch outside: stop receiving results and mark the search
                        // cancelled.
                        EventBus.getDefault().unregister(SearchDialog.this);
                        cancel = true;
                    }
                })
                .setNegativeButton(context.getResources().getText(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                    // Same as cancelling, and also dismisses the loader explicitly.
                    public void onClick(DialogInterface dialog, int id) {
                        EventBus.getDefault().unregister(SearchDialog.this);
                        cancel = true;
                        alert.dismiss();
                    }
                });

        // A new loader is built and shown only when none is visible; otherwise the builder above
        // is left unused.
        if(alert == null || !alert.isShowing()) {
            alert = alertDialogBuilder.create();
            alert.show();
        }

        // Incremented before the request, so the first search in the process reports 1.
        count++;
        try {
            // List mode calls searchList(0), answered by ResultSearchListEvent; otherwise
            // search(), answered by ResultSearchEvent. Both return the token at once, and the
            // result arrives later as an event.
            if(context.getResources().getBoolean(R.bool.show_result_in_list)) {
                token = PresenceController.getInstance().searchList(0);
            } else {
                token = PresenceController.getInstance().search();
            }
        } catch (Exception e) {
            // On failure token keeps its previous value and the loader stays up until the user
            // cancels.
            FirebaseCrash.report(e);
        }

        return null;
    }

    /**
     * Runs on the main thread, so it can dismiss the dialog and call back into the UI.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onResultSearchList(final ResultSearchListEvent event) {
        try {
            // A null event token throws here; the exception is caught below and reported.
            if(event.getToken().equals(token) && !cancel) { // Result for this dialog
                // If result is empty sleep and search again
                if (event.getResultSearchList().isEmpty()) {
                    // The 2.5 s wait runs off the main thread; the new request's token replaces
                    // the old one.
                    new Thread(new Runnable() {
                        public void run() {
                            try {
                                Thread.sleep(2500);
                                token = PresenceController.getInstance().searchList(0);
                            } catch (Exception er) {
                            }
                        }
                    }).start();
                } else {
                    if(alert != null && alert.isShowing())  alert.dismiss();
                    EventBus.getDefault().unregister(SearchDialog.this);
                    // The list itself is not passed on, only the count, e.g. {3} after the third
                    // search in the process.
                    callback.done(new Object[]{count});
                }
            }
        } catch (Exception e) {
            FirebaseCrash.report(e);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onResultSearch(final ResultSearchEvent event) {
        try {
            // Runs before the token check, so any result, even an empty one or one for another
            // request, closes the loader while retries go on.
            if(alert != null && alert.isShowing())  alert.dismiss();
            // Unlike the list handler, a result with a null token counts as a match.
            if (!cancel && (event.getToken() == null || event.getToken().equals(token))) { //Result for this dialog
                if (event.getSearch() == null) {
                    // If result is empty sleep and search again
                    new Thread(new Runnable() {
                        public void run() {
                            try {
                                Thread.sleep(1500);
                                token = PresenceController.getInstance().search();
                            } catch (Exception er) {
                            }
                        }
                    }).start();
                } else {

                    // Create a new talkchat from search result
                    Search detail = event.getSearch();

                    // Built as a new conversation: unblocked, no last message, no unread count,
                    // status SENT, last update now. The profile id comes from the event, not from
                    // detail.id.
                    TalkChat talkChat = new TalkChat();
                    talkChat.setAge(detail.age);
                    talkChat.setIdProfile(event.getIdProfile());
                    talkChat.setBlocked(false);
                    talkChat.setGender(detail.gender);
                    talkChat.setImageProfile(detail.img);
                    talkChat.setImageProfileThumb(detail.imgThumb);
                    talkChat.setLastMessage(null);
                    talkChat.setLastMessageId(0);
                    talkChat.setNews(0);
                    talkChat.setNick(detail.nick);
                    talkChat.setLastUpdate(System.currentTimeMillis());
                    talkChat.setStatus(StatusType.SENT);
                    talkChat.setTyping(false);

                    // id stays null; lastPresence becomes lastUpdate.
                    Presence presence = new Presence();
                    presence.lastUpdate = detail.lastPresence;
                    presence.online = detail.online;


                    // Go to chat screen
                    Intent chat = new Intent(context, ChatActivity.class);

                    // Whatever reads this Intent must use these same keys; total_buscas carries
                    // count as a long.
                    Bundle extras = new Bundle();
                    extras.putSerializable("conversa", talkChat);
                    extras.putSerializable("presence", presence);
                    extras.putBoolean("nova", true);
                    extras.putLong("total_buscas", count);
                    chat.putExtras(extras);

                    // No callback is called on this path; leaving happens by starting the chat
                    // screen.
                    EventBus.getDefault().unregister(SearchDialog.this);
                    context.startActivity(chat);
                }
            }
        } catch (Exception er){
            FirebaseCrash.report(er);
        }
    }
}
