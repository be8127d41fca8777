/*
 * Shows an editable nickname prefilled from params[0]. On OK it trims the text, rejects
 * blacklisted names with a toast and returns either the new or the previous nick through the
 * callback.
 */
package com.br.tallania.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.br.tallania.MyApplication;
import com.br.tallania.R;
import com.pelnono.chat.app.dialog.BaseDialog;
import com.pelnono.chat.app.dialog.CallbackDialog;
import com.br.tallania.util.BlackListWords;

public class ChangeNameDialog extends BaseDialog {

	/**
	 * Held so a rejected name can be answered with the nick the dialog started with.
	 */
	private String oldNick;

	public ChangeNameDialog(Context context, Object[] params, CallbackDialog cb) {
		super(context, params, cb);
	}

	@Override
	public Dialog onCreateDialog() {
    	LayoutInflater li = LayoutInflater.from(context);
		View promptView = li.inflate(R.layout.dialog_name, null);
    	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		alertDialogBuilder.setView(promptView);
		alertDialogBuilder.setTitle(context.getResources().getText(R.string.nick));
		this.oldNick = (String) params[0];
		final EditText editText = (EditText) promptView.findViewById(R.id.edittext);
		editText.setText((String)params[0]);

		alertDialogBuilder
			.setCancelable(false)
			.setPositiveButton(context.getResources().getText(R.string.btn_ok),
			  new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog,int id) {

					// Surrounding spaces are removed, e.g. "  Ana  " becomes "Ana".
					String newNick = editText.getText().toString().trim();
					// Blank or all-space text sends nothing, yet the OK button still closes the
					// dialog.
					if(newNick.length() > 0) {

						boolean nickNameBlackList = BlackListWords.contains(newNick);
						if (nickNameBlackList) {
							Toast.makeText(MyApplication.getAppContext(), R.string.nickname_not_allowed, Toast.LENGTH_SHORT).show();
							// Non-blank text always gets a nick back, here the old one, so callers
							// can treat the result as the name to keep.
							callback.done(new Object[]{ChangeNameDialog.this.oldNick});
						} else {
							callback.done(new Object[]{newNick});
						}
					}
				}
			  })
			.setNegativeButton(context.getResources().getText(R.string.btn_cancel),
			  new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog,int id) {
				dialog.cancel();
			    }
			  });
		
		// As cancelable, the dialog closes on back, outside tap or Cancel without a callback.
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.setCancelable(true);
		alertDialog.show();
		
		return alertDialog;
	            
	}
	

}
