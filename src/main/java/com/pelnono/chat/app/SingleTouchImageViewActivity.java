/*
 * Shows one image in a zoomable TouchImageView, taken from the "file" extra. When that string
 * names content that StorageUtils finds locally, it is loaded as a file URI; otherwise the string
 * is handed to Picasso unchanged. A progress bar shows until loading ends, and a failed load shows
 * the default round avatar. A local "APP_BANNED" broadcast switches to AppBannedActivity, and the
 * running flag and online presence follow onResume and onPause.
 */
package com.pelnono.chat.app;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ProgressBar;

import com.pelnono.chat.app.broadcast.AppBannedReceiver;
import com.pelnono.chat.app.controller.PresenceController;
import com.pelnono.chat.app.util.PicassoBigCache;
import com.br.tallania.util.StorageUtils;
import com.br.tallania.widget.TouchImageView;
import com.squareup.picasso.Callback;

import java.io.File;

public class SingleTouchImageViewActivity extends Activity {

	public static boolean running = false;

	private TouchImageView image;
	private ProgressBar loading;

	private AppBannedReceiver banned = new AppBannedReceiver(new AppBannedReceiver.BannedCallback() {
		@Override
		public void onBanned() {
			Intent banned = new Intent(getApplicationContext(), AppBannedActivity.class);
			startActivity(banned);
			finish();
		}
	});

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_single_touchimageview);

        this.loading = (ProgressBar) findViewById(R.id.loading);
		this.image = (TouchImageView) findViewById(R.id.img);

        String clicked = getIntent().getExtras().getString("file");
        // With no "file" extra, nothing is loaded and the progress bar stays visible.
        if(clicked != null) {

			String img;

			// If file exist, local cache
			if (StorageUtils.verifyContentExist(clicked)) {
				// A local path is turned into a file URI so that Picasso loads it from disk.
				img = Uri.fromFile(new File(clicked)).toString();
			} else {
				img =  clicked;
			}

			PicassoBigCache.getInstance().getPicassoBigCache().
					load(img).into(image, new Callback() {
				@Override
				public void onSuccess() {
					image.setVisibility(View.VISIBLE);
					loading.setVisibility(View.GONE);
				}

				@Override
				public void onError() {
					// On a failed load the default avatar takes the place of the image, so the
					// screen never stays stuck on the spinner.
					image.setImageResource(R.drawable.default_avatar_round);
					image.setVisibility(View.VISIBLE);
					loading.setVisibility(View.GONE);
				}
			});
        }

		// Listen for ban notifications
		LocalBroadcastManager.getInstance(this).registerReceiver(banned, new IntentFilter("APP_BANNED"));
	}

	@Override
	protected void onDestroy() {
		// Unregistering here pairs with the registration at the end of onCreate.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(banned);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		running = true;
		PresenceController.getInstance().changeOnline(true);
		super.onResume();
	}

	@Override
	protected void onPause() {
		running = false;
		PresenceController.getInstance().changeOnline(false);
		super.onPause();
	}
}
