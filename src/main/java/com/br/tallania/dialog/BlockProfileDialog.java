/*
 * Builds and shows a block dialog whose layout holds a reason spinner, and hands the chosen reason
 * back through the callback kept by the base dialog.
 */
package com.br.tallania.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Spinner;

import com.br.tallania.R;
import com.pelnono.chat.app.dialog.BaseDialog;
import com.pelnono.chat.app.dialog.CallbackDialog;

public class BlockProfileDialog extends BaseDialog {


	public BlockProfileDialog(Context context, Object[] params,CallbackDialog cb) {
		super(context, params, cb);
	}

	@Override
	public Dialog onCreateDialog() {
    	LayoutInflater li = LayoutInflater.from(context);
		View promptView = li.inflate(R.layout.dialog_block_profile, null);
    	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		alertDialogBuilder.setView(promptView);
		alertDialogBuilder.setTitle(context.getResources().getText(R.string.action_block));
		final Spinner reason = (Spinner) promptView.findViewById(R.id.spinnerReason);
		// The builder's setCancelable(false) is replaced by setCancelable(true) on the created
		// dialog, so back or an outside tap closes it without calling the callback.
		alertDialogBuilder
			.setCancelable(false)
			.setPositiveButton(context.getResources().getText(R.string.btn_ok),
			  new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog,int id) {
			    	// Zero-based position of the selected reason, e.g. the third item gives 2; it
			    	// is the only value passed to done.
			    	int reasonSend = reason.getSelectedItemPosition();
			    	callback.done(new Object[]{reasonSend});
			    }
			  })
			.setNegativeButton(context.getResources().getText(R.string.btn_cancel),
			  new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog,int id) {
				// Cancel closes the dialog without calling the callback, so callers hear only of
				// OK.
				dialog.cancel();
			    }
			  });
		
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.setCancelable(true);
		alertDialog.show();
		
		return alertDialog;
	            
	}
	

}
