/*
 * Lets the user pick a search age range with two number pickers, each bounded 18 to 100 and seeded
 * from params[0] and params[1]; OK returns both values through the callback.
 */
package com.br.tallania.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

import com.br.tallania.R;
import com.pelnono.chat.app.dialog.BaseDialog;
import com.pelnono.chat.app.dialog.CallbackDialog;

public class ChangeAgeSearchDialog extends BaseDialog {


	public ChangeAgeSearchDialog(Context context, Object[] params,CallbackDialog cb) {
		super(context, params, cb);
	}

	@Override
	public Dialog onCreateDialog() {
    	LayoutInflater li = LayoutInflater.from(context);
		View promptView = li.inflate(R.layout.dialog_procuro_idade, null);
    	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		alertDialogBuilder.setView(promptView);
		alertDialogBuilder.setTitle(context.getResources().getText(R.string.age_range));

		final NumberPicker numberPickerDe = (NumberPicker) promptView.findViewById(R.id.numberPickerDe);
		// params must hold two Integers, the current from and to ages; any other type fails the
		// cast here.
		int de = (Integer)params[0];
		// Max is set before min on each picker, and both pickers share the same bounds.
		numberPickerDe.setMaxValue(100);
		numberPickerDe.setMinValue(18);
		numberPickerDe.setValue(de);

		int ate = (Integer)params[1];
		final NumberPicker numberPickerAte = (NumberPicker) promptView.findViewById(R.id.numberPickerAte);
		numberPickerAte.setMaxValue(100);
		numberPickerAte.setMinValue(18);
		numberPickerAte.setValue(ate);

		alertDialogBuilder
			.setCancelable(false)
			.setPositiveButton(context.getResources().getText(R.string.btn_ok),
			  new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog,int id) {
					// Going through a String yields the same int the picker holds.
					int idadeDe = Integer.parseInt(String.valueOf(numberPickerDe.getValue()));
					int idadeAte = Integer.parseInt(String.valueOf(numberPickerAte.getValue()));

			    	// The pickers are independent, so the pair goes out as picked, e.g. {30, 25}
			    	// if from is set above to.
			    	callback.done(new Object[]{idadeDe, idadeAte});
			    }
			  })
			.setNegativeButton(context.getResources().getText(R.string.btn_cancel),
			  new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog,int id) {
			    	dialog.cancel();
			    }
			  });
		
		// With the builder's setting replaced here, back or an outside tap dismisses without
		// calling done, and so does Cancel.
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.setCancelable(true);
		alertDialog.show();
		
		return alertDialog;
	            
	}
	

}
