/*
 * Lets the user pick their own gender from two radio buttons. params[0] is a gender code: "H" in
 * any case preselects the man button, and any other value preselects the woman button. OK sends
 * {"H"} or {"M"}, so an unknown code that the user leaves unchanged comes back as "M". Cancel, or
 * the back key, only closes the dialog.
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

public class ChangeGenderDialog extends BaseDialog {

    public ChangeGenderDialog(Context context, Object[] params, CallbackDialog callback) {
        super(context, params, callback);
    }

    @Override
    public Dialog onCreateDialog() {
        LayoutInflater li = LayoutInflater.from(context);
        View promptView = li.inflate(R.layout.dialog_meu_sexo, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setView(promptView);
        alertDialogBuilder.setTitle(context.getResources().getText(R.string.im_a));

        final RadioButton radioMan = (RadioButton) promptView.findViewById(R.id.radioSexoHomem);
        final RadioButton radioWoman = (RadioButton) promptView.findViewById(R.id.radioSexoMulher);

        // A null params[0] throws here; "h" and "H" both select the man button.
        if (((String) params[0]).equalsIgnoreCase("H")) {
            radioMan.setChecked(true);
        } else {
            radioWoman.setChecked(true);
        }

        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton(context.getResources().getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Only the man button is tested, so the result is always "H" or "M".
                        callback.done(new Object[]{radioMan.isChecked() ? "H" : "M"});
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
