/*
 * Edits the user's nickname in a text field preset from params[0]. On OK the text is trimmed. An
 * empty result sends nothing. A name that BlackListWords reports as contained shows a toast and
 * sends back the old nickname. Any other name is sent as {newNick}. Cancel, or the back key, sends
 * nothing.
 */
package com.pelnono.chat.app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.pelnono.chat.app.MyApplication;
import com.pelnono.chat.app.R;
import com.pelnono.chat.app.util.BlackListWords;

public class ChangeNameDialog extends BaseDialog {

    /**
     * Kept so a rejected name can be reported back as the unchanged nickname.
     */
    private String oldNick;

    public ChangeNameDialog(Context context, Object[] params, CallbackDialog callback) {
        super(context, params, callback);
    }

    @Override
    public Dialog onCreateDialog() {
        LayoutInflater li = LayoutInflater.from(context);
        View promptView = li.inflate(R.layout.dialog_name, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setView(promptView);
        alertDialogBuilder.setTitle(context.getResources().getText(R.string.nick));


        oldNick = (String) params[0];

        final EditText editText = (EditText) promptView.findViewById(R.id.edittext);
        editText.setText((String) params[0]);
        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton(context.getResources().getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        String newNick = editText.getText().toString().trim();
                        // For example, "   " trims to "" and the dialog closes with no callback,
                        // so the caller keeps its current name.
                        if (newNick.length() > 0) {

                            // The check runs on the trimmed text, so surrounding spaces cannot
                            // change the outcome.
                            if(BlackListWords.getInstance().contains(newNick)){
                                Toast.makeText(MyApplication.getAppContext(),R.string.nickname_not_allowed,Toast.LENGTH_SHORT).show();
                                // The caller still receives a callback, but with the old nickname,
                                // so it can treat a rejection like an unchanged value.
                                callback.done(new Object[]{oldNick});
                            }else{
                                callback.done(new Object[]{newNick});
                            }
                        }
                    }
                })
                .setNegativeButton(context.getResources().getText(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        // create alert dialog
        AlertDialog alert = alertDialogBuilder.create();
        // Overrides the builder's setCancelable(false), so the back key closes the dialog without
        // a callback.
        alert.setCancelable(true);

        // show it
        alert.show();
        return alert;
    }
}
