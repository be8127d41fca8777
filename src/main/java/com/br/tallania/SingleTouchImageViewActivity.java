/*
 * Shows one image full screen in a zoomable view. The image comes from the "file" extra of the
 * launching intent, which can be a web address or a local path, and is loaded through a shared
 * Picasso instance. A spinner stays until Picasso reports success or failure; on failure a default
 * avatar is shown. While resumed, the activity sets running and reports the user online, and it
 * clears both on pause. Between creation and destruction it listens on the default event bus, and
 * a ban event swaps it for the banned screen.
 */
package com.br.tallania;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import com.br.tallania.controller.PresenceController;
import com.br.tallania.events.BannedEvent;
import com.br.tallania.util.PicassoBigCache;
import com.br.tallania.widget.TouchImageView;
import com.squareup.picasso.Callback;

import java.io.File;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SingleTouchImageViewActivity extends Activity {



    private TouchImageView image;
    private ProgressBar loading;

    /**
     * Public and static so it can be checked without an instance. It is true only between onResume
     * and onPause.
     */
    public static boolean running = false;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_single_touchimageview);

        loading = (ProgressBar) findViewById(R.id.loading);
        image = (TouchImageView)findViewById(R.id.img);

        String caminho = getIntent().getExtras().getString("file");
        if(caminho != null){
            if(!caminho.contains("http")){
                caminho = Uri.fromFile(new File(caminho)).toString();
            }
            PicassoBigCache.getInstance().getPicassoBigCache().load(caminho).into(image, new Callback() {
                @Override
                public void onSuccess() {
                    image.setVisibility(View.VISIBLE);
                    loading.setVisibility(View.GONE);
                }

                @Override
                public void onError() {
                    image.setImageResource(R.drawable.default_avatar);
                    image.setVisibility(View.VISIBLE);
                    loading.setVisibility(View.GONE);
                }
            });
        }

        // Paired with the unregister call in onDestroy.
        EventBus.getDefault().register(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBannedEvent(BannedEvent event) {
        Intent intent = new Intent(getApplicationContext(), AppBannedActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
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
