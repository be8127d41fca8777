/*
 * Lets the user set their own age with one number picker limited to 18 through 100 and preset from
 * params[0]. OK sends {age} as an Integer to the callback. Cancel, or the back key, closes the
 * dialog without a callback.
 */
package com.pelnono.chat.app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

import com.pelnono.chat.app.R;

public class ChangeMyAgeDialog extends BaseDialog {

    public ChangeMyAgeDialog(Context context, Object[] params, CallbackDialog callback) {
        super(context, params, callback);
    }

    @Override
    public Dialog onCreateDialog() {
        LayoutInflater li = LayoutInflater.from(context);
        View promptView = li.inflate(R.layout.dialog_minha_idade, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setView(promptView);

        alertDialogBuilder.setTitle(context.getResources().getText(R.string.my_age));

        // params[0] must be an Integer; null or another type fails here, before the dialog is
        // built.
        int age = (Integer) params[0];

        final NumberPicker numberPicker = (NumberPicker) promptView.findViewById(R.id.numberPicker);
        numberPicker.setMaxValue(100);
        numberPicker.setMinValue(18);
        // The range is set first, so the picker brings a stored age outside 18 to 100 into range.
        numberPicker.setValue(age);

        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton(context.getResources().getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The int is autoboxed into the Integer that the callback receives.
                        callback.done(new Object[]{numberPicker.getValue()});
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
        // calling the callback.
        alert.setCancelable(true);

        // show it
        alert.show();
        return alert;
    }
}
