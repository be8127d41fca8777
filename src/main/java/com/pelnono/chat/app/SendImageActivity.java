/*
 * Previews an image passed by string in the extras and lets the user crop it with the Crop
 * library. It hands the chosen image's URI back to the calling activity. On send, a cropped image
 * is copied from the cache into album storage under a random UUID name and the cache copy is
 * deleted; an uncropped image is returned as its original string. Success returns
 * AppConstants.REQUEST_IMAGE_UPLOAD_OK, and back returns RESULT_CANCELED. A local "APP_BANNED"
 * broadcast switches to AppBannedActivity, and the running flag and online presence follow
 * onResume and onPause.
 */
package com.pelnono.chat.app;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crash.FirebaseCrash;
import com.pelnono.chat.app.broadcast.AppBannedReceiver;
import com.pelnono.chat.app.controller.PresenceController;
import com.pelnono.chat.app.util.AppConstants;
import com.pelnono.chat.app.util.PicassoBigCache;
import com.br.tallania.util.StorageUtils;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.util.UUID;

public class SendImageActivity extends AppCompatActivity {

    public static boolean running = false;

    /**
     * Stays null until a crop succeeds. handleCrop resets it on every crop result, so a cancelled
     * or failed crop falls back to sending the original image.
     */
    private Uri croppedUri = null;

    private ImageView image;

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
        setContentView(R.layout.activity_send_upload);

        image = (ImageView) findViewById(R.id.img);

        FloatingActionButton btnSend = (FloatingActionButton) findViewById(R.id.button_send);
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Uri destination;
                    if(croppedUri != null) {

                        // A random UUID file name gives each sent image its own file, so earlier
                        // copies are never overwritten.
                        File dst = new File(StorageUtils.getAlbumStorageDir(MyApplication.getAppContext(), "RandoChat"),
                                UUID.randomUUID().toString());

                        File src = new File(croppedUri.getPath());

                        // Copy
                        StorageUtils.copy(src, dst);

                        destination = Uri.fromFile(dst);

                        // Delete cropped
                        if(!src.delete()) {
                            Log.e("Send Image", "Falha apaagr src");
                        }

                    } else {
                        // With no crop, the original string from the extras is parsed and returned
                        // unchanged.
                        destination = Uri.parse(getIntent().getExtras().getString("image_v2/"));
                    }

                    // Return
                    Intent returnIntent = getIntent();
                    // The caller's own Intent is reused as the result, so its original extras
                    // travel back together with the destination string.
                    returnIntent.putExtra("http://192.168.25.10:8080/randochat-websocket/upload", destination.toString());
                    setResult(AppConstants.REQUEST_IMAGE_UPLOAD_OK, returnIntent);
                    finish();
                } catch (Exception ex) {
                    FirebaseCrash.log("Falha ao enviar image crop");
                    FirebaseCrash.report(ex);
                    Toast.makeText(SendImageActivity.this, getResources().getText(R.string.try_again), Toast.LENGTH_SHORT).show();
                    Log.e("SEND_IMAGE", ex.getLocalizedMessage(), ex);
                }
            }
        });

        PicassoBigCache.getInstance().getPicassoBigCache().load(
                getIntent().getExtras().getString("image_v2/")).into(image);

        // Listen for ban notifications
        LocalBroadcastManager.getInstance(this).registerReceiver(banned, new IntentFilter("APP_BANNED"));
    }

    @Override
    public void onBackPressed() {
        // Back always cancels, even after a crop. The cropped cache file is left in place, and the
        // next beginCrop deletes it.
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_crop) {
            Bundle b=new Bundle();
            b.putString("id", "action_crop");
            FirebaseAnalytics.getInstance(MyApplication.getAppContext()).logEvent("upload_img_crop", b);
            // Every crop starts from the original extra, not from the previous crop.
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

    private void beginCrop(Uri source) {

        // The crop output always goes to the same cache file. Any old file there is deleted first,
        // and if that delete fails the crop is not started at all.
        File file = new File(getCacheDir(), "cropped");
        boolean success = true;
        if (file.exists()) {
            success = file.delete();
        }
        if(success) {
            Uri destination = Uri.fromFile(new File(getCacheDir(), "cropped"));
            Crop.of(source, destination).start(SendImageActivity.this);
        }
    }

    private void handleCrop(int resultCode, Intent result) {
        croppedUri = null;
        if (resultCode == RESULT_OK) {
            croppedUri = Crop.getOutput(result);

            // The cropped file's path is the same on every crop, so the cached bitmap is
            // invalidated first; otherwise Picasso could show the previous crop.
            PicassoBigCache.getInstance().getPicassoBigCache().invalidate(croppedUri);
            PicassoBigCache.getInstance().getPicassoBigCache().load(croppedUri).into(image);

        } else if (resultCode == Crop.RESULT_ERROR) {
            // Only RESULT_ERROR shows a message; a cancelled crop just leaves croppedUri null.
            Toast.makeText(this, Crop.getError(result).getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.upload, menu);
        // Returning true makes the crop menu visible.
        return true;
    }

    @Override
    protected void onDestroy() {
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
