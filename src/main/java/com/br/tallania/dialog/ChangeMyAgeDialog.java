/*
 * Shows one number picker for the user's own age, bounded 18 to 100 and seeded from params[0], and
 * returns the picked value through the callback on OK.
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

public class ChangeMyAgeDialog extends BaseDialog {


	public ChangeMyAgeDialog(Context context, Object[] params,CallbackDialog cb) {
		super(context, params, cb);
	}

	@Override
	public Dialog onCreateDialog() {
    	LayoutInflater li = LayoutInflater.from(context);
		View promptView = li.inflate(R.layout.dialog_minha_idade, null);
    	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		alertDialogBuilder.setView(promptView);
		alertDialogBuilder.setTitle(context.getResources().getText(R.string.my_age));

		// params[0] must be an Integer; a null or other type fails here before the dialog is
		// built.
		int age = (Integer)params[0];
		final NumberPicker nb = (NumberPicker) promptView.findViewById(R.id.numberPicker);
		nb.setMaxValue(100);
		nb.setMinValue(18);
		nb.setValue(age);

		alertDialogBuilder
			.setCancelable(false)
			.setPositiveButton(context.getResources().getText(R.string.btn_ok),
			  new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog,int id) {
			    	// The int is boxed into the result array, e.g. picking 27 sends {27}.
			    	callback.done(new Object[]{nb.getValue()});
			    }
			  })
			.setNegativeButton(context.getResources().getText(R.string.btn_cancel),
			  new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog,int id) {
				dialog.cancel();
			    }
			  });
		
		// Because the dialog is made cancelable, back, an outside tap and Cancel all close it
		// without calling done.
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.setCancelable(true);
		alertDialog.show();
		
		return alertDialog;
	            
	}
	

}
