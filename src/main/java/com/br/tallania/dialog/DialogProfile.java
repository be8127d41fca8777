/*
 * Shows a square profile card for a TalkChat: nick and age, a gender icon and, when the chat has a
 * profile image, a picture loaded in two steps. Picasso first fetches the thumbnail, and only
 * after that succeeds fetches the full image with the thumbnail as placeholder. Tapping the
 * picture opens the full image in SingleTouchImageViewActivity. The progress bar is hidden on
 * every end path, and a failed URL is invalidated in the cache so a later load tries again.
 */
package com.br.tallania.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.br.tallania.R;
import com.pelnono.chat.app.dialog.BaseDialog;
import com.pelnono.chat.app.dialog.CallbackDialog;
import com.br.tallania.SingleTouchImageViewActivity;
import com.br.tallania.entity.TalkChat;
import com.br.tallania.util.AppUtils;
import com.br.tallania.util.PicassoBigCache;
import com.squareup.picasso.Callback;

public class DialogProfile extends BaseDialog {
	


	private TalkChat chat;
	/**
	 * Kept as fields so the Picasso callbacks, which run after onCreateDialog returns, can reach
	 * the view and the progress bar.
	 */
	ImageView imagem;
	ProgressBar progressBar;


	public DialogProfile(Context context,CallbackDialog callback,TalkChat chat) {
		// No params are passed; everything shown comes from chat.
		super(context, null, callback);
		this.chat = chat;
	}

	@Override
	public Dialog onCreateDialog() {
		// The lock covers only building the dialog; the image callbacks run later, outside it.
		synchronized (chat) {
	    	LayoutInflater li = LayoutInflater.from(context);
			View promptView = li.inflate(R.layout.dialog_info_perfil, null);
	    	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
			alertDialogBuilder.setView(promptView);
			progressBar = (ProgressBar) promptView.findViewById(R.id.progressBar);
			TextView valueNick = (TextView) promptView.findViewById(R.id.valueApelido);
			valueNick.setText(chat.getNick() + ", " + chat.getAge()); 
			ImageView valueImg = (ImageView) promptView.findViewById(R.id.valueSexo);
			// Any gender other than "H" or "h" shows the female icon.
			if(chat.getGender().equalsIgnoreCase("H")){
				valueImg.setImageResource(R.drawable.male);
			}else{
				valueImg.setImageResource(R.drawable.female);
			}
			imagem =  (ImageView) promptView.findViewById(R.id.valueImgChange);
	        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	        DisplayMetrics metrics = new DisplayMetrics();
	        wm.getDefaultDisplay().getMetrics(metrics);
	        // Smaller screen side, e.g. 1080 on a 1080x1920 screen, so the square fits in either
	        // orientation.
	        int windowSize = metrics.widthPixels < metrics.heightPixels ? metrics.widthPixels : metrics.heightPixels;
			if(!AppUtils.isEmpty(chat.getImageProfile())){
		        imagem.setClickable(true);
		        imagem.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Bundle extra = new Bundle();
				        extra.putString("file", chat.getImageProfile());
						Intent full = new Intent(context, SingleTouchImageViewActivity.class);
						full.putExtras(extra);
						context.startActivity(full);
					}
				});
	           
	            // The image view takes the full square so the picture fills the dialog sized
	            // below.
	            imagem.getLayoutParams().height = windowSize;
	            imagem.getLayoutParams().width = windowSize;
				PicassoBigCache.getInstance().getPicassoBigCache()
				.load(chat.getImageProfileThumb())
				.fit()
				.error(R.drawable.default_avatar)
				.into(imagem, new Callback() {
					@Override
					public void onSuccess() {
						if(chat.getImageProfile() != null && !chat.getImageProfile().isEmpty()){
							// The thumbnail now in the view becomes the placeholder, so it stays
							// visible while the full image loads.
							PicassoBigCache.getInstance().getPicassoBigCache()
							.load(chat.getImageProfile())
							.fit()
							.placeholder(imagem.getDrawable())
							.error(R.drawable.default_avatar)
							.into(imagem, new Callback() {
								@Override
								public void onSuccess() {
									progressBar.setVisibility(View.GONE);
								}
								@Override
								public void onError() {
									progressBar.setVisibility(View.GONE);
									// Invalidates the full-image URL so a later opening fetches it
									// anew.
									PicassoBigCache.getInstance().getPicassoBigCache().invalidate(chat.getImageProfile());
								}
							});
						}else{
							progressBar.setVisibility(View.GONE);
						}
					}

					@Override
					public void onError() {
						progressBar.setVisibility(View.GONE);
						// On thumbnail failure the error avatar is shown and the full image is
						// never requested.
						PicassoBigCache.getInstance().getPicassoBigCache().invalidate(chat.getImageProfileThumb());
					}
				});
			}else{
				// No loading starts without a profile image, so the bar is hidden at once.
				progressBar.setVisibility(View.GONE);
			}
			
			
			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.setCancelable(true);
			
			alertDialog.show();
			// Set after show so the shown window takes the square size.
			alertDialog.getWindow().setLayout(windowSize, windowSize);
			
			return alertDialog;
		}
	}
	

}
