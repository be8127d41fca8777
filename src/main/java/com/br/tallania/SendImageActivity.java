/*
 * Previews an image whose URI comes in the "image_v2/" extra, lets the user crop it with the Crop
 * library, and returns the chosen image's URI to the caller. The crop menu action writes to a
 * fixed "cropped" file in the cache directory. onActivityResult hands the outcome to handleCrop,
 * which records croppedUri and displays it. The send button copies a cropped image into app
 * storage, or falls back to the original URI, and finishes with that URI under "url_upload". While
 * this screen is in the foreground it reports the user online, and a BannedEvent sends the user to
 * the banned screen.
 */
package com.br.tallania;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.br.tallania.controller.PresenceController;
import com.br.tallania.events.BannedEvent;
import com.br.tallania.util.PicassoBigCache;
import com.br.tallania.util.StorageUtils;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crash.FirebaseCrash;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SendImageActivity extends AppCompatActivity {

    private ImageView image;
    /**
     * Set only by a successful crop; null means send returns the original image URI.
     */
    private Uri croppedUri = null;

    public static boolean running = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_upload);

        image = (ImageView) findViewById(R.id.img);
        FloatingActionButton btnSend = (FloatingActionButton) findViewById(R.id.button_send);
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // A cropped file is copied into the "RandoChat" album directory under a random
                    // UUID name, so each send gets its own file. The cache copy is then deleted,
                    // and a failed delete is only logged.
                    Uri destination;
                    if (croppedUri != null) {
                        File destCopy = new File(StorageUtils.getAlbumStorageDir(MyApplication.getAppContext(), "RandoChat"), UUID.randomUUID().toString());
                        File src = new File(croppedUri.getPath());
                        StorageUtils.copy(src, destCopy);
                        destination = Uri.fromFile(destCopy);
                        boolean delete = src.delete();
                        if (!delete)
                            Log.e("Send Image", "Falha apaagr src");
                    } else {
                        destination = Uri.parse(getIntent().getExtras().getString("image_v2/"));
                    }
                    // The launching intent is reused as the result, carrying the URI under
                    // "url_upload" with result code RESULT_FIRST_USER + 300, which is 301.
                    Intent returnIntent = getIntent();
                    returnIntent.putExtra("url_upload", destination.toString());
                    setResult(Activity.RESULT_FIRST_USER + 300, returnIntent);
                    finish();
                } catch (Exception e) {
                    FirebaseCrash.log("Falha ao enviar image crop");
                    FirebaseCrash.report(e);
                    Toast.makeText(SendImageActivity.this,
                            SendImageActivity.this.getResources().getText(R.string.try_again),
                            Toast.LENGTH_SHORT).show();
                    Log.e("SEND_IMAGE", e.getLocalizedMessage(), e);
                }
            }
        });

        PicassoBigCache.getInstance().getPicassoBigCache().load(getIntent().getExtras().getString("image_v2/"))
                .into(image);
        EventBus.getDefault().register(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBannedEvent(BannedEvent bannedEvent) {
        Intent banned = new Intent(getApplicationContext(), AppBannedActivity.class);
        startActivity(banned);
        finish();
    }

    /**
     * Back finishes without calling super, so the caller receives RESULT_CANCELED and no URI.
     */
    @Override
    public void onBackPressed() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_crop) {
            Bundle bundle = new Bundle();
            bundle.putString("id", "action_crop");
            FirebaseAnalytics.getInstance(MyApplication.getAppContext()).logEvent("upload_img_crop", bundle);
            beginCrop(Uri.parse(getIntent().getExtras().getString("image_v2/")));
        } else if (id == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        if (requestCode == Crop.REQUEST_CROP) {
            handleCrop(resultCode, result);
        }
    }

    /**
     * The previous crop output is deleted first because every crop reuses the same cache path; if
     * the delete fails, the crop is not started.
     */
    private void beginCrop(Uri source) {
        File file = new File(getCacheDir(), "cropped");
        boolean ret = true;
        if (file.exists()) {
            ret = file.delete();
        }
        if (ret) {
            Uri destination = Uri.fromFile(new File(getCacheDir(), "cropped"));
            Crop.of(source, destination).start(this);
        }
    }

    /**
     * croppedUri is cleared before the result is checked, so a cancelled or failed crop makes send
     * use the original image. Picasso's entry for the output URI is invalidated because the path
     * is the same on every crop, and its cached copy would otherwise show the previous crop.
     */
    private void handleCrop(int resultCode, Intent result) {
        croppedUri = null;
        if (resultCode == Activity.RESULT_OK) {
            croppedUri = Crop.getOutput(result);
            PicassoBigCache.getInstance().getPicassoBigCache().invalidate(croppedUri);
            PicassoBigCache.getInstance().getPicassoBigCache().load(croppedUri)
                    .into(image);
        } else if (resultCode == Crop.RESULT_ERROR) {
            Toast.makeText(this, Crop.getError(result).getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.upload, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
    /**
     * The running flag and the online presence are switched together here and in onPause, tracking
     * whether this screen is in the foreground.
     */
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
