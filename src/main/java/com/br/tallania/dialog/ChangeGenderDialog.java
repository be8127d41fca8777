/*
 * Shows a dialog with man and woman radio buttons, preselects one from the code in params[0] and
 * returns the picked code through the callback on OK.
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

public class ChangeGenderDialog extends BaseDialog {


	public ChangeGenderDialog(Context context, Object[] params,CallbackDialog cb) {
		super(context, params, cb);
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
		// Case-insensitive: "h" or "H" checks man; any other string, such as "M" or "x", checks
		// woman.
		if(((String)params[0]).equalsIgnoreCase("H")){
			radioMan.setChecked(true);
		}else{
			radioWoman.setChecked(true);
		}

		alertDialogBuilder
			.setCancelable(false)
			.setPositiveButton(context.getResources().getText(R.string.btn_ok),
			  new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog,int id) {
					// Codes sent out are upper-case "H" or "M", so a stored "h" comes back as "H"
					// after OK.
					String gender = radioMan.isChecked() ? "H" : "M";
			    	callback.done(new Object[]{gender});
			    }
			  })
			.setNegativeButton(context.getResources().getText(R.string.btn_cancel),
			  new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog,int id) {
				dialog.cancel();
			    }
			  });
		
		// The dialog itself stays cancelable, so back, outside taps and Cancel close it without a
		// callback.
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.setCancelable(true);
		alertDialog.show();
		
		return alertDialog;
	            
	}
	

}
