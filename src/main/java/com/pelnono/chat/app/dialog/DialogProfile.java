/*
 * Shows another chat user's profile: nickname and age, a gender icon and, when the user has a
 * profile image, a square picture sized to the shorter screen side. The picture loads in two steps
 * through the shared Picasso cache. The thumbnail loads first, then the full image replaces it,
 * with the thumbnail used as the placeholder. The progress bar hides when either step fails or the
 * full image arrives. Tapping the picture opens the full image in SingleTouchImageViewActivity.
 * The dialog is built while holding the TalkChat's monitor.
 */
package com.pelnono.chat.app.dialog;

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

import com.pelnono.chat.app.R;
import com.pelnono.chat.app.SingleTouchImageViewActivity;
import com.pelnono.chat.app.entity.TalkChat;
import com.pelnono.chat.app.util.AppUtils;
import com.pelnono.chat.app.util.PicassoBigCache;
import com.squareup.picasso.Callback;

/**
 * Takes its data from a TalkChat instead of params, which it passes to the base class as null.
 */
public class DialogProfile extends BaseDialog {

    private TalkChat c;

    /**
     * These are fields because the Picasso callbacks, which run after onCreateDialog has returned,
     * also use them.
     */
    ProgressBar progressBar;
    ImageView imagem;

    public DialogProfile(Context context, CallbackDialog callback, TalkChat c) {
        super(context, null, callback);
        this.c = c;
    }

    @Override
    public Dialog onCreateDialog() {
        // Other code that synchronizes on the same TalkChat waits while its fields are read here;
        // the Picasso callbacks and the click listener read c later, outside this lock.
        synchronized (c) {

            LayoutInflater li = LayoutInflater.from(context);
            View promptView = li.inflate(R.layout.dialog_info_perfil, null);
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
            alertDialogBuilder.setView(promptView);

            progressBar = (ProgressBar) promptView.findViewById(R.id.progressBar);

            TextView valueNick = (TextView) promptView.findViewById(R.id.valueApelido);
            valueNick.setText(c.getNick() + ", " + c.getAge());

            ImageView valueImg = (ImageView) promptView.findViewById(R.id.valueSexo);

            // Only "H", in any case, shows the male icon; any other gender shows the female icon,
            // and null throws.
            if (c.getGender().equalsIgnoreCase("H")) {
                valueImg.setImageResource(R.drawable.male);
            } else {
                valueImg.setImageResource(R.drawable.female);
            }

            imagem = (ImageView) promptView.findViewById(R.id.valueImgChange);

            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics metrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(metrics);

            // The smaller screen side is used, e.g. a 1080×1920 portrait screen gives 1080, so the
            // picture and window are 1080×1080.
            int windowSize = metrics.widthPixels;
            if (metrics.heightPixels < windowSize) {
                windowSize = metrics.heightPixels;
            }

            // With no profile image nothing is loaded and no click is set, so the spinner is
            // hidden at once.
            if (!AppUtils.isEmpty(c.getImageProfile())) {
                imagem.setClickable(true);
                imagem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Bundle extra = new Bundle();
                        // The full-size image reference is passed under the key "file".
                        extra.putString("file", c.getImageProfile());
                        Intent full = new Intent(context, SingleTouchImageViewActivity.class);
                        full.putExtras(extra);
                        context.startActivity(full);
                    }
                });
                imagem.getLayoutParams().height = windowSize;
                imagem.getLayoutParams().width = windowSize;
                PicassoBigCache.getInstance().getPicassoBigCache().load(c.getImageProfileThumb()).fit().error(R.drawable.default_avatar).into(imagem, new Callback() {
                    @Override
                    public void onSuccess() {
                        // The thumbnail now on screen becomes the placeholder, so the view is not
                        // blank while the full image loads.
                        PicassoBigCache.getInstance().getPicassoBigCache().load(c.getImageProfile()).fit().placeholder(imagem.getDrawable()).error(R.drawable.default_avatar).into(imagem, new Callback() {
                            @Override
                            public void onSuccess() {
                                progressBar.setVisibility(View.GONE);
                            }

                            @Override
                            public void onError() {
                                progressBar.setVisibility(View.GONE);
                                // Removes any memory-cached copy of the failed image so a later
                                // load requests it again.
                                PicassoBigCache.getInstance().getPicassoBigCache().invalidate(c.getImageProfile());
                            }
                        });
                    }

                    @Override
                    public void onError() {
                        progressBar.setVisibility(View.GONE);
                        // If the thumbnail fails, the full image is never requested and the error
                        // drawable stays.
                        PicassoBigCache.getInstance().getPicassoBigCache().invalidate(c.getImageProfileThumb());
                    }
                });
            } else {
                progressBar.setVisibility(View.GONE);
            }

            // create alert dialog
            AlertDialog alert = alertDialogBuilder.create();
            alert.setCancelable(true);

            // show it
            alert.show();
            // Applied after show(), so the window takes the square size computed above.
            alert.getWindow().setLayout(windowSize, windowSize);

            return alert;
        }
    }
}
