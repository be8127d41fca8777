/*
 * Shows a cancellable loading dialog while PresenceController searches for users, then passes the
 * result list to the callback. Each onCreateDialog resets the cancel flag and multiplyFactor,
 * keeps the dialog if it is still showing, increments a static counter and starts a background
 * search. When the controller reports cancelled, the search is retried after 1.5 seconds with
 * multiplyFactor one higher, until a result arrives or the user cancels. The cancel flag is
 * written by UI callbacks and read on worker threads, and it decides whether results reach the
 * callback.
 */
package com.pelnono.chat.app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;

import com.google.firebase.crash.FirebaseCrash;
import com.pelnono.chat.app.R;
import com.pelnono.chat.app.controller.PresenceController;
import com.pelnono.chat.app.entity.firebase.Search;

import java.util.List;

public class SearchDialog extends BaseDialog {
    private static final String TAG = "SearchDialog";
    /**
     * Static, so it counts searches started by every SearchDialog in the process; it is sent as
     * the second element of the result.
     */
    private static int count = 0;
    private Dialog alert;
    /**
     * Goes up by one per attempt: 1 for the first search, 2 for the first retry, and so on. It is
     * passed to search.
     */
    private int multiplyFactor;
    /**
     * Set by the cancel button or the back key; once it is true, results are dropped and retries
     * stop.
     */
    private boolean cancel = false;

    public SearchDialog(Context context, CallbackDialog callback) {
        super(context, null, callback);
    }

    @Override
    public Dialog onCreateDialog() {
        // Reset so that a reused instance starts a fresh search sequence.
        cancel = false;
        multiplyFactor = 0;

        LayoutInflater li = LayoutInflater.from(context);
        View promptView = li.inflate(R.layout.loader_main, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setView(promptView);

        alertDialogBuilder
                .setCancelable(true)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        cancel = true;
                    }
                })
                .setNegativeButton(context.getResources().getText(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        cancel = true;
                        // dismiss() does not invoke the cancel listener, so the flag is also set
                        // here directly.
                        alert.dismiss();
                    }
                });

        // create alert dialog

        if (alert == null || !alert.isShowing()) {
            alert = alertDialogBuilder.create();
            alert.show();

        }
        count++;

        doSearch();
        return alert;
    }


    private void doSearch() {
        // The AsyncTask only issues the search call on the shared pool; results come back later
        // through searchReturn.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {
                multiplyFactor++;

                PresenceController.SearchReturn searchReturn = new PresenceController.SearchReturn() {

                    @Override
                    public void done(List<Search> listSearch) {
                        try {
                            // The dialog closes whether or not the search was cancelled; only the
                            // delivery depends on the flag.
                            if (alert != null && alert.isShowing()) {
                                alert.dismiss();
                            }

                            if (!cancel) {
                                // The result is {List<Search>, count}, and the callback runs on
                                // whatever thread PresenceController calls done on.
                                callback.done(new Object[]{listSearch, count});
                            }
                        } catch (Exception e) {
                            FirebaseCrash.report(e);
                        }
                    }

                    @Override
                    public void cancelled() {
                        if (!cancel) {
                            // retry the search after a short pause
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // The wait happens on a new plain thread so no pool worker
                                        // is blocked; doSearch then starts a new AsyncTask.
                                        Thread.sleep(1500);
                                        doSearch();

                                    } catch (Exception e) {
                                        FirebaseCrash.report(e);
                                    }
                                }
                            }).start();
                        } else {
                            // After a user cancel, the retry loop ends here and a still-showing
                            // dialog is closed.
                            if (alert != null && alert.isShowing()) {
                                alert.dismiss();
                            }
                        }
                    }
                };
                PresenceController.getInstance().search(searchReturn, multiplyFactor, 0L);
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
