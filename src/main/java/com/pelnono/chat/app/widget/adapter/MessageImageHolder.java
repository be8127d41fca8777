/*
 * Binds an image chat message to its row and handles taps on the picture. Own messages show the
 * local file with upload progress and a delivery-status icon. Received ones show the downloaded
 * file if it exists, or else a blurred thumbnail over either download progress or a start action.
 * A tap outside action mode reads the message now at the row's adapter position and first requires
 * storage read and write permission. It then opens the full image, retries a failed upload, stops
 * a running transfer or starts a download; without permission it requests it under
 * RC_STORAGE_PERMS_DOWNLOAD.
 */
package com.pelnono.chat.app.widget.adapter;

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

import com.google.common.base.Strings;
import com.pelnono.chat.app.ChatActivity;
import com.pelnono.chat.app.MyApplication;
import com.pelnono.chat.app.R;
import com.pelnono.chat.app.SingleTouchImageViewActivity;
import com.pelnono.chat.app.controller.TalkController;
import com.pelnono.chat.app.entity.MessageChat;
import com.pelnono.chat.app.entity.MessageTypeImage;
import com.pelnono.chat.app.entity.type.StatusType;
import com.pelnono.chat.app.task.DownloadImagesTask;
import com.pelnono.chat.app.task.UploadImageMessageTask;
import com.pelnono.chat.app.util.PicassoBigCache;
import com.br.tallania.util.SerialUtils;
import com.br.tallania.util.StorageUtils;

import java.io.File;
import java.util.List;

import jp.wasabeef.picasso.transformations.BlurTransformation;

import pub.devrel.easypermissions.EasyPermissions;

public class MessageImageHolder extends RecyclerView.ViewHolder implements View.OnClickListener, MessageHolder, EasyPermissions.PermissionCallbacks {

    /**
     * Request code used when storage permission is missing at tap time; the granted and denied
     * callbacks below take no action on it.
     */
    public static final int RC_STORAGE_PERMS_DOWNLOAD = 103;

    private ProgressBar loading;
    private ImageView image;
    private TextView timeTextView;
    private ImageView messageStatus;

    private MessageRecyclerViewAdapter adapter;

    private ImageView cancel;
    private LinearLayout centerActionLayout;
    private RelativeLayout loadingLayout;
    private View bgLoading;

    /**
     * The row view's context, used to check and request permissions and to start the image viewer.
     */
    private Context context;

    private static java.text.DateFormat dateFormat = DateFormat.getTimeFormat(MyApplication.getAppContext());

    private static final String TAG = "MessageImageHolder";

    public MessageImageHolder(final View view, final MessageRecyclerViewAdapter adapter) {
        super(view);
        context = view.getContext();
        this.adapter = adapter;
        this.loading = (ProgressBar) view.findViewById(R.id.loading);
        this.image = (ImageView) view.findViewById(R.id.message_image);
        this.timeTextView = (TextView) view.findViewById(R.id.time_text);
        this.messageStatus = (ImageView) view.findViewById(R.id.user_reply_status);
        this.bgLoading = view.findViewById(R.id.bg_loading);
        this.cancel = (ImageView) view.findViewById(R.id.cancel);
        this.centerActionLayout = (LinearLayout) view.findViewById(R.id.actionLayout);
        this.loadingLayout = (RelativeLayout) view.findViewById(R.id.uploadDownloadLayout);
        // Only the image itself is clickable; taps elsewhere in the row reach no handler here.
        this.image.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        // Taps are ignored while ChatActivity.ON_ACTION_MODE is set.
        if (!ChatActivity.ON_ACTION_MODE) {
            launchDownload();
        }

    }

    @Override
    public void bindMessage(MessageChat mc) {

        // Callers must pass a MessageTypeImage; any other MessageChat fails this cast.
        MessageTypeImage message = (MessageTypeImage) mc;
        this.timeTextView.setText(dateFormat.format(message.getDateSent()));


        if (mc.isMine()) {
            // For own messages getUrl is treated as a local file path and turned into a file URI,
            // so Picasso reads the picture from disk.
            String imgPath = Uri.fromFile(new File(message.getUrl())).toString();
            PicassoBigCache.getInstance().getPicassoBigCache().load(imgPath).fit().centerCrop().into(image);
            // A finished upload hides both overlays, and one not yet started shows the action
            // layout. A started one shows the progress layout, with the long progress narrowed to
            // int: 42 shows a bar at 42, while 0 or less makes the bar indeterminate.
            if (message.isFinished()) {
                this.loadingLayout.setVisibility(View.GONE);
                this.centerActionLayout.setVisibility(View.GONE);
            } else if (message.isStarted()) {
                this.loadingLayout.setVisibility(View.VISIBLE);
                this.centerActionLayout.setVisibility(View.GONE);
                this.loading.setProgress(new Long(message.getProgress()).intValue());
                this.loading.setIndeterminate(message.getProgress() <= 0);
            } else {
                this.loadingLayout.setVisibility(View.GONE);
                this.centerActionLayout.setVisibility(View.VISIBLE);

            }

            this.timeTextView.setText(dateFormat.format(message.getDateSent()));
            // SENT, OTHER_RECEIVED and OTHER_VISUALIZED pick the done, done-all and done-send-all
            // icons and hide the progress bar. Any other status shows the schedule icon.
            if (message.getStatus().equals(StatusType.SENT)) {
                this.loading.setVisibility(View.GONE);
                this.messageStatus.setImageResource(R.drawable.ic_done_black_18dp);
            } else if (message.getStatus().equals(StatusType.OTHER_RECEIVED)) {
                this.loading.setVisibility(View.GONE);
                this.messageStatus.setImageResource(R.drawable.ic_done_all_black_18dp);
            } else if (message.getStatus().equals(StatusType.OTHER_VISUALIZED)) {
                this.loading.setVisibility(View.GONE);
                this.messageStatus.setImageResource(R.drawable.ic_done_send_all_black_18dp);
            } else {
                this.messageStatus.setImageResource(R.drawable.ic_schedule_black_18dp);
            }
        } else {

            // A received image is shown full size only once its file exists at getUrl. Otherwise a
            // non-empty thumbnail URL is loaded blurred, under the progress layout if the transfer
            // has started or the action layout if not.
            if (StorageUtils.verifyContentExist(message.getUrl())) {
                PicassoBigCache.getInstance().getPicassoBigCache().load(Uri.fromFile(new File(message.getUrl())).toString()).fit().centerCrop().error(R.drawable.default_avatar).into(image);
                this.centerActionLayout.setVisibility(View.GONE);
                this.loadingLayout.setVisibility(View.GONE);
            } else {
                if (!Strings.isNullOrEmpty(message.getUrlThumb())) {
                    PicassoBigCache.getInstance().getPicassoBigCache().load(message.getUrlThumb())
                            .transform(new BlurTransformation(MyApplication.getAppContext())).fit().centerCrop()
                            .error(R.drawable.default_avatar).into(image);

                    if (message.isStarted()) {
                        this.centerActionLayout.setVisibility(View.GONE);
                        this.loadingLayout.setVisibility(View.VISIBLE);
                        this.loading.setProgress(new Long(message.getProgress()).intValue());
                        this.loading.setIndeterminate(message.getProgress() <= 0);
                    } else {
                        this.centerActionLayout.setVisibility(View.VISIBLE);
                        this.loadingLayout.setVisibility(View.GONE);
                    }
                }
            }

        }
    }


    private void launchDownload() {
        Log.d(TAG, "launchDownload");
        // The message is read from the adapter's list at the current adapter position, not the one
        // given to bindMessage. The tap acts on whatever sits at this row now; a row being removed
        // or rebound has no position and the tap does nothing.
        if (this.getAdapterPosition() == RecyclerView.NO_POSITION) {
            return;
        }
        final MessageChat clicked = adapter.getMessages().get(this.getAdapterPosition());
        // Both storage permissions must be held before any action; opening, retrying, stopping and
        // downloading all sit behind this check.
        String[] perms =
                {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (EasyPermissions.hasPermissions(context, perms)) {
            // Rows holding any other message type do nothing on tap.
            if (clicked instanceof MessageTypeImage) {
                MessageTypeImage img = (MessageTypeImage) clicked;

                if (clicked.isMine()) {
                    Log.d(TAG, "clicked.isMine");
                    // For an own image, a finished upload that has not failed opens the viewer
                    // with the file path. A failed one is uploaded again from the same path, and a
                    // started one is stopped by its id. Any other state only logs.
                    if (img.isFinished() && !img.isFailed()) { // upload concluido
                        Log.d(TAG, "img.isFinished() && !img.isFailed()");
                        Intent intent = new Intent(context, SingleTouchImageViewActivity.class);
                        Bundle extra = new Bundle();
                        extra.putString("file", img.getUrl());
                        intent.putExtras(extra);
                        context.startActivity(intent);
                    } else if (img.isFailed()) { //cancelado
                        Log.d(TAG, "img.isFailed()");
                        uploadImage(img.getUrl(), img);
                    } else if (img.isStarted()) { //em andamento
                        Log.d(TAG, "img.isStarted()");
                        UploadImageMessageTask.stopUpload(img.getId());
                    } else {
                        Log.d(TAG, "vish");
                    }
                } else {
                    Log.d(TAG, "!clicked.isMine");
                    //verifica se o download existe
                    if (StorageUtils.verifyContentExist(img.getUrl())) {
                        Intent intent = new Intent(context, SingleTouchImageViewActivity.class);
                        Bundle extra = new Bundle();
                        extra.putString("file", img.getUrl());
                        intent.putExtras(extra);
                        context.startActivity(intent);
                    } else if (img.isStarted() && !img.isFailed()) { // em andamento mas não cancelado
                        if (img.isStarted()) {
                            Log.d(TAG, "img.isStarted");
                            DownloadImagesTask.stopDownload(img.getId());
                        } else {
                            Log.d(TAG, "vish");
                        }
                    } else {
                        Log.d(TAG, "!img.isStarted() || img.isFailed()");
                        // The task gets the copy returned by SerialUtils.cloneObject, not the
                        // instance held in the adapter's list, and runs on the shared thread pool.
                        new DownloadImagesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, SerialUtils.cloneObject(img));
                    }
                }
            }
        } else {
            EasyPermissions.requestPermissions(context, context.getResources().getString(
                    R.string.permission_read_write_storage), RC_STORAGE_PERMS_DOWNLOAD, perms);
        }
    }


    private void uploadImage(String path, MessageTypeImage msg) {
        // The upload is tied to the talk found by the message's profile id, and it runs on the
        // shared thread pool alongside other tasks.
        UploadImageMessageTask asyncTask = new UploadImageMessageTask(TalkController.getInstance().getTalk(msg.getIdProfile()), path, msg);
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {

    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Forwards the system's result to EasyPermissions, which calls back onPermissionsGranted
        // or onPermissionsDenied on this holder.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }
}
