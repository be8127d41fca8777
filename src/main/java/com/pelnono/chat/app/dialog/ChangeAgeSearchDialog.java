/*
 * Shows a dialog with two number pickers, each limited to 18 through 100, preset from params[0]
 * and params[1] as the lower and upper ages of a search range. OK sends both picked values to the
 * callback as Integers {from, to}. Cancel, or the back key, only closes the dialog with no
 * callback.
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

public class ChangeAgeSearchDialog extends BaseDialog {

    public ChangeAgeSearchDialog(Context context, Object[] params, CallbackDialog callback) {
        super(context, params, callback);
    }

    @Override
    public Dialog onCreateDialog() {
        LayoutInflater li = LayoutInflater.from(context);
        View promptView = li.inflate(R.layout.dialog_procuro_idade, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setView(promptView);
        alertDialogBuilder.setTitle(context.getResources().getText(R.string.age_range));

        final NumberPicker numberPickerDe = (NumberPicker) promptView.findViewById(R.id.numberPickerDe);
        // params[0] and params[1] must be Integers; null or another type fails on the cast or
        // unboxing. Max and min are set before the value, so the picker brings a stored value
        // outside 18 to 100 into that range.
        int de = (Integer) params[0];
        numberPickerDe.setMaxValue(100);
        numberPickerDe.setMinValue(18);
        numberPickerDe.setValue(de);

        int ate = (Integer) params[1];
        final NumberPicker numberPickerAte = (NumberPicker) promptView.findViewById(R.id.numberPickerAte);
        numberPickerAte.setMaxValue(100);
        numberPickerAte.setMinValue(18);
        numberPickerAte.setValue(ate);

        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton(context.getResources().getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // getValue already returns an int, so the String round trip gives back the
                        // same number, e.g. 25 stays 25.
                        int idadeDe = Integer.parseInt(String.valueOf(numberPickerDe.getValue()));
                        int idadeAte = Integer.parseInt(String.valueOf(numberPickerAte.getValue()));
                        callback.done(new Object[]{idadeDe, idadeAte});
                    }
                })
                .setNegativeButton(context.getResources().getText(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        // create alert dialog
        AlertDialog alert = alertDialogBuilder.create();
        // This replaces the builder's setCancelable(false), so the back key also closes the dialog
        // without calling the callback.
        alert.setCancelable(true);

        // show it
        alert.show();
        // The dialog is already shown when it is returned.
        return alert;
    }
}
