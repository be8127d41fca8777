/*
 * Shows a dialog for the gender being searched for, with man, woman and any radio buttons
 * preselected from params[0]; OK returns two flags through the callback.
 */
package com.br.tallania.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;

import com.br.tallania.R;
import com.pelnono.chat.app.dialog.BaseDialog;
import com.pelnono.chat.app.dialog.CallbackDialog;

public class ChangeGenderSearchDialog extends BaseDialog {


	public ChangeGenderSearchDialog(Context context, Object[] params,CallbackDialog cb) {
		super(context, params, cb);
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
		// "H" picks man and "M" picks woman, ignoring case; every other value, such as "A", picks
		// any.
		String search = (String)params[0];
		if(search.equalsIgnoreCase("H")){
			radioMan.setChecked(true);
		}else if(search.equalsIgnoreCase("M")){
			radioWoman.setChecked(true);
		}else{
			radioAny.setChecked(true);
		}

		alertDialogBuilder
			.setCancelable(false)
			.setPositiveButton(context.getResources().getText(R.string.btn_ok),
			  new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog,int id) {
			    	// Only the man and woman states are sent, in that order, e.g. man checked
			    	// gives {true, false}; the any button's state is not sent.
			    	callback.done(new Object[]{radioMan.isChecked(), radioWoman.isChecked()});
			    }
			  })
			.setNegativeButton(context.getResources().getText(R.string.btn_cancel),
			  new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog,int id) {
			    	dialog.cancel();
			    }
			  });

		// Closing by back, outside tap or Cancel sends nothing, since the created dialog is
		// cancelable and Cancel only calls cancel.
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.setCancelable(true);
		alertDialog.show();
		
		return alertDialog;
	            
	}
	

}
