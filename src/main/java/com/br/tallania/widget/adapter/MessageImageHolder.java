/*
 * Binds an image message row and handles taps on its picture. Outgoing images load from their
 * local file and show upload progress and delivery status; incoming ones show a blurred thumbnail
 * and a download action while their URL contains "http", or the local file once it does not. A tap
 * first checks storage permissions, then, by the message's side and state, opens
 * SingleTouchImageViewActivity, restarts or stops an upload through UploadImageMessageTask, or
 * starts or stops a download through DownloadImagesTask. The message acted on is read from the
 * adapter's list at the holder's current position.
 */
package com.br.tallania.widget.adapter;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.br.tallania.ChatActivity;
import com.br.tallania.MyApplication;
import com.br.tallania.R;
import com.br.tallania.SingleTouchImageViewActivity;
import com.br.tallania.entity.MessageChat;
import com.br.tallania.entity.MessageSeparator;
import com.br.tallania.entity.MessageTypeImage;
import com.br.tallania.entity.type.StatusType;
import com.br.tallania.task.DownloadImagesTask;
import com.br.tallania.task.UploadImageMessageTask;
import com.br.tallania.util.PicassoBigCache;
import com.br.tallania.util.SerialUtils;
import com.google.common.base.Strings;

import java.io.File;
import java.util.Calendar;
import java.util.List;

import jp.wasabeef.picasso.transformations.BlurTransformation;

import pub.devrel.easypermissions.EasyPermissions;

public class MessageImageHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener, MessageHolder, EasyPermissions.PermissionCallbacks {
    /**
     * Request code passed to EasyPermissions when storage access is requested before a tap can be
     * handled.
     */
    public final static int RC_STORAGE_PERMS_DOWNLOAD = 103;
    private final static String TAG = "MessageImageHolder";
    private static java.text.DateFormat dateFormat = DateFormat.getTimeFormat(MyApplication.getAppContext());
    private ProgressBar loading;
    private ImageView image;
    private TextView timeTextView;
    private ImageView messageStatus;
    private MessageRecyclerViewAdapter adapter;
    private Context context;
    private ImageView cancel;
    private View bubble, bgLoading;
    private RelativeLayout loadingLayout;
    /**
     * centerActionLayout is shown when no transfer is running, and loadingLayout, holding the
     * progress bar, while one is.
     */
    private LinearLayout centerActionLayout;

    public MessageImageHolder(View itemView, MessageRecyclerViewAdapter adapter) {
        super(itemView);
        this.context = itemView.getContext();
        this.adapter = adapter;
        loading = (ProgressBar) itemView.findViewById(R.id.loading);
        image = (ImageView) itemView.findViewById(R.id.message_image);
        timeTextView = (TextView) itemView.findViewById(R.id.time_text);
        messageStatus = (ImageView) itemView.findViewById(R.id.user_reply_status);
        bgLoading = itemView.findViewById(R.id.bg_loading);
        cancel = (ImageView) itemView.findViewById(R.id.cancel);
        centerActionLayout = (LinearLayout) itemView.findViewById(R.id.actionLayout);
        loadingLayout = (RelativeLayout) itemView.findViewById(R.id.uploadDownloadLayout);
        bubble = itemView.findViewById(R.id.bubble);
        // Only the picture is clickable, and its taps go to onClick below.
        image.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Ignored during the chat's action mode so that selecting rows does not open or transfer
        // images.
        if(!ChatActivity.ON_ACTION_MODE) {
            launchDownload();
        }
    }

    @Override
    public void bindMessage(MessageChat messageChat, MessageChat previous) {
        MessageTypeImage item = (MessageTypeImage) messageChat;

        timeTextView.setText(dateFormat.format(item.getDateSent()));
        if(messageChat.isMine()) {
            boolean ext = false;
            if (previous != null) {
                Calendar c1 = Calendar.getInstance();
                c1.setTime(messageChat.getDateSent());

                Calendar c2 = Calendar.getInstance();
                c2.setTime(previous.getDateSent());

                if (previous.isMine()
                        && c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR)) {
                    ext = true;
                }
            }

            if (ext) {
                bubble.setBackgroundResource(R.drawable.balloon_outgoing_normal_ext);
            } else {
                bubble.setBackgroundResource(R.drawable.balloon_outgoing_normal);
            }

            // Outgoing images are always read from the local path in getUrl, turned into a file
            // Uri string for Picasso.
            final String uri = Uri.fromFile(new File(item.getUrl())).toString();

            PicassoBigCache.getInstance().getPicassoBigCache()
                    .load(uri)
                    .fit()
                    .centerCrop()
                    .into(image);

            // Finished hides both overlays, started shows progress, and any other state shows the
            // center action instead.
            if(item.isFinished()) {
                loadingLayout.setVisibility(View.GONE);
                centerActionLayout.setVisibility(View.GONE);
            } else if (item.isStarted()) {
                loadingLayout.setVisibility(View.VISIBLE);
                centerActionLayout.setVisibility(View.GONE);
                // Progress is a long narrowed to int; a value of 0 or less makes the bar
                // indeterminate, so 0 spins while 40 fills the bar to 40.
                loading.setProgress(new Long(item.getProgress()).intValue());
                loading.setIndeterminate(item.getProgress() <= 0);
            }
            else {
                loadingLayout.setVisibility(View.GONE);
                centerActionLayout.setVisibility(View.VISIBLE);
            }

            timeTextView.setText(dateFormat.format(item.getDateSent()));

            // Each of the three known delivery statuses hides the progress bar and picks its tick
            // icon; any other status shows a clock.
            if(item.getStatus().equals(StatusType.SENT)) {
                loading.setVisibility(View.GONE);
                messageStatus.setImageResource(R.drawable.ic_done_black_18dp);
            } else if (item.getStatus().equals(StatusType.OTHER_RECEIVED)) {
                loading.setVisibility(View.GONE);
                messageStatus.setImageResource(R.drawable.ic_done_all_black_18dp);
            } else if (item.getStatus().equals(StatusType.OTHER_VISUALIZED)) {
                loading.setVisibility(View.GONE);
                messageStatus.setImageResource(R.drawable.ic_done_send_all_black_18dp);
            } else {
                messageStatus.setImageResource(R.drawable.ic_schedule_black_18dp);
            }
        } else {
            boolean ext = false;
            if (previous != null) {
                Calendar c1 = Calendar.getInstance();
                c1.setTime(messageChat.getDateSent());

                Calendar c2 = Calendar.getInstance();
                c2.setTime(previous.getDateSent());

                // Incoming messages also need the previous item not to be a MessageSeparator, so
                // the first message after a separator gets a full balloon.
                if (!previous.isMine()
                        && c1.get(Calendar.DAY_OF_YEAR) == c2
                        .get(Calendar.DAY_OF_YEAR) && !(previous instanceof MessageSeparator)) {
                    ext = true;
                }
            }

            if (ext) {
                bubble.setBackgroundResource(R.drawable.balloon_incoming_normal_ext);
            } else {
                bubble.setBackgroundResource(R.drawable.balloon_incoming_normal);
            }

            // A URL containing "http" is treated as remote, so a blurred thumbnail stands in for
            // the picture.
            if(item.getUrl().contains("http")) {
                // Without a thumbnail URL the default avatar is shown instead.
                if(!Strings.isNullOrEmpty(item.getUrlThumb())) {
                    PicassoBigCache.getInstance().getPicassoBigCache()
                            .load(item.getUrlThumb())
                            .transform(new BlurTransformation(MyApplication.getAppContext()))
                            .fit()
                            .centerCrop()
                            .error(R.drawable.default_avatar)
                            .into(image);
                } else {
                    PicassoBigCache.getInstance().getPicassoBigCache().load(R.drawable.default_avatar).fit().centerCrop().into(image);
                }
                // A started download shows its progress; otherwise the center action is shown, and
                // a tap in that state starts the download.
                if(item.isStarted()){
                    centerActionLayout.setVisibility(View.GONE);
                    loadingLayout.setVisibility(View.VISIBLE);
                    loading.setProgress(new Long(item.getProgress()).intValue());
                    loading.setIndeterminate(item.getProgress() <= 0);
                }else{
                    centerActionLayout.setVisibility(View.VISIBLE);
                    loadingLayout.setVisibility(View.GONE);
                }
            }else{
                // Any other URL is a local path, so the full image loads directly and neither
                // overlay is shown.
                PicassoBigCache.getInstance().getPicassoBigCache()
                        .load(Uri.fromFile(new File(item.getUrl())).toString())
                        .fit()
                        .centerCrop()
                        .error(R.drawable.default_avatar)
                        .into(image);
                centerActionLayout.setVisibility(View.GONE);
                loadingLayout.setVisibility(View.GONE);
            }
        }
    }

    private void launchDownload() {

        Log.d(TAG, "launchDownload");

        // The message is fetched from the adapter's list by the holder's current position, not
        // kept from bindMessage, so it reflects the list at tap time.
        final MessageChat clicked = adapter.getMessages().get(getAdapterPosition());

        String permReadStorage = Manifest.permission.READ_EXTERNAL_STORAGE;
        String permWriteStorage = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // Without both storage permissions it only asks for them and returns; the tap has to be
        // repeated once they are granted.
        if (!EasyPermissions.hasPermissions(context, permReadStorage, permWriteStorage)) {
            EasyPermissions.requestPermissions(context, context.getResources().getString(R.string.permission_read_write_storage), RC_STORAGE_PERMS_DOWNLOAD, new String[]{permReadStorage, permWriteStorage});
            return;
        }

        if(clicked instanceof MessageTypeImage) {
            MessageTypeImage img = (MessageTypeImage)clicked;

            if(clicked.isMine()) {
                Log.d(TAG, "clicked.isMine");
                // For outgoing images, a finished, successful upload opens the viewer, a failed
                // one is uploaded again from the same local path, and a running one is stopped by
                // message id.
                if(img.isFinished() && !img.isFailed()) {
                    Log.d(TAG, "img.isFinished() && !img.isFailed()");
                    Intent intent = new Intent(context, SingleTouchImageViewActivity.class);
                    Bundle extra = new Bundle();
                    extra.putString("file", img.getUrl());
                    intent.putExtras(extra);
                    context.startActivity(intent);
                }else if(img.isFailed()) {
                    Log.d(TAG, "img.isFailed()");
                    uploadImage(img.getUrl(),img);
                } else if(img.isStarted()) {
                    Log.d(TAG, "img.isStarted()");
                    UploadImageMessageTask.stopUpload(img.getId());
                }else{
                    Log.d(TAG, "vish");
                }
            } else {
                Log.d(TAG, "!clicked.isMine");
                // For incoming images, a URL without "http" is a local file and opens in the
                // viewer with its path in the "file" extra.
                if(!img.getUrl().contains("http")) {
                    Intent intent = new Intent(context, SingleTouchImageViewActivity.class);
                    Bundle extra = new Bundle();
                    extra.putString("file", img.getUrl());
                    intent.putExtras(extra);
                    context.startActivity(intent);
                } else if(!img.isStarted() || img.isFailed()) {
                    Log.d(TAG, "!img.isStarted() || img.isFailed()");
                    new DownloadImagesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, SerialUtils.cloneObject(img));
                } else if(img.isStarted()) {
                    Log.d(TAG, "img.isStarted");
                    DownloadImagesTask.stopDownload(img.getId());
                }else{
                    Log.d(TAG, "vish");
                }
            }
        }


    }

    /**
     * Runs the upload on AsyncTask's thread pool executor so several uploads can run at once
     * rather than queuing on the serial executor.
     */
    private void uploadImage(String path, MessageTypeImage msg) {
        UploadImageMessageTask asyncTask = new UploadImageMessageTask(adapter.getTalkChat(), path, msg);
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {

    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Hands the result to EasyPermissions, which dispatches it to this holder's
        // onPermissionsGranted or onPermissionsDenied.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }
}
