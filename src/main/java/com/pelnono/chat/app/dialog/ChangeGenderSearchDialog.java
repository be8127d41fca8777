/*
 * Lets the user choose which gender to search for: man, woman or any. params[0] "H" selects man
 * and "M" selects woman, ignoring case, and any other string selects any. OK reports two Booleans
 * {manChecked, womanChecked}, so "any" arrives as {false, false} and not as a code string. Cancel,
 * or the back key, only closes the dialog.
 */
package com.pelnono.chat.app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;

import com.pelnono.chat.app.R;

public class ChangeGenderSearchDialog extends BaseDialog {

    public ChangeGenderSearchDialog(Context context, Object[] params, CallbackDialog callback) {
        super(context, params, callback);
    }

    @Override
    public Dialog onCreateDialog() {
        LayoutInflater li = LayoutInflater.from(context);
        View promptView = li.inflate(R.layout.dialog_procuro_sexo, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setView(promptView);

        alertDialogBuilder.setTitle(context.getResources().getText(R.string.searching_title));

        final RadioButton radioMan = (RadioButton) promptView.findViewById(R.id.radioSexoHomem);
        final RadioButton radioWoman = (RadioButton) promptView.findViewById(R.id.radioSexoMulher);
        final RadioButton radioAny = (RadioButton) promptView.findViewById(R.id.radioSexoQualquer);

        String search = (String) params[0];

        // For example "h" selects man, "m" selects woman, and "" or "X" selects any; a null
        // params[0] throws.
        if (search.equalsIgnoreCase("H")) {
            radioMan.setChecked(true);
        } else if(search.equalsIgnoreCase("M")){
            radioWoman.setChecked(true);
        } else{
            radioAny.setChecked(true);
        }

        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton(context.getResources().getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The result shape differs from the input: "H" in gives {true, false}, "M"
                        // gives {false, true}, and any gives {false, false}.
                        callback.done(new Object[]{radioMan.isChecked(), radioWoman.isChecked()});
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
