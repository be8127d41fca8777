/*
 * Binds an audio chat message to its row: a seek bar, a play/pause button, a length or
 * elapsed-time label, the send time and, for own messages, a delivery-status icon. Each bind
 * attaches new listeners that capture that message, so a recycled row acts on the message it
 * currently shows. Playback is handed to the adapter. Releasing the seek bar stores the new start
 * time and calls seekTo, and tapping play calls startPlay.
 */
package com.pelnono.chat.app.widget.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelnono.chat.app.ChatActivity;
import com.pelnono.chat.app.MyApplication;
import com.pelnono.chat.app.R;
import com.pelnono.chat.app.entity.MessageChat;
import com.pelnono.chat.app.entity.MessageTypeAudio;
import com.pelnono.chat.app.entity.type.StatusType;
import com.pelnono.chat.app.util.AppUtils;

import java.util.concurrent.TimeUnit;

public class MessageAudioHolder extends RecyclerView.ViewHolder implements View.OnClickListener, MessageHolder {

    private MessageRecyclerViewAdapter adapter;

    private ProgressBar loading;
    private TextView timeTextView;
    private ImageView messageStatus;
    private ImageButton imageButtonPlay;
    private TextView textViewSeconds;
    private SeekBar seekBarPlay;

    /**
     * One shared formatter in the device's time style, built once from the application context
     * when the class loads.
     */
    private static java.text.DateFormat dateFormat = DateFormat.getTimeFormat(MyApplication.getAppContext());

    public MessageAudioHolder(final View view, final MessageRecyclerViewAdapter adapter) {
        super(view);
        this.adapter = adapter;
        this.loading = (ProgressBar) view.findViewById(R.id.progressBarDownload);
        this.timeTextView = (TextView) view.findViewById(R.id.time_text);
        this.messageStatus = (ImageView) view.findViewById(R.id.user_reply_status);
        this.imageButtonPlay = (ImageButton) view.findViewById(R.id.imageButtonPlay);
        this.textViewSeconds = (TextView) view.findViewById(R.id.textViewSeconds);
        this.seekBarPlay = (SeekBar) view.findViewById(R.id.seekBarPlay);
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void bindMessage(MessageChat mc) {
        // Callers must pass a MessageTypeAudio; any other MessageChat fails this cast.
        MessageTypeAudio message = (MessageTypeAudio)mc;
        // The bar's range is the length from getSeconds, and its position starts at the stored
        // start time.
        seekBarPlay.setMax(message.getSeconds());
        seekBarPlay.setProgress((int) message.getStartTime());
        seekBarPlay.setOnSeekBarChangeListener(new SeekBarChange(message));
        imageButtonPlay.setOnClickListener(new PlayClick(message));
        // isFinished is checked first, so a finished message shows the play button even if it is
        // also started. A started, unfinished one shows an indeterminate spinner instead, and one
        // not yet started shows the button.
        if(message.isFinished()){
            this.loading.setVisibility(View.GONE);
            this.imageButtonPlay.setVisibility(View.VISIBLE);
        } else if(message.isStarted()){
            this.loading.setVisibility(View.VISIBLE);
            this.imageButtonPlay.setVisibility(View.GONE);
            loading.setIndeterminate(true);
        } else {
            this.loading.setVisibility(View.GONE);
            this.imageButtonPlay.setVisibility(View.VISIBLE);
        }
        // While playing, the label reads the start time as milliseconds in mm:ss form. For 75000,
        // toMinutes gives 1 and the seconds are 75 - 60 = 15, so it shows 01:15. Otherwise the
        // label shows the length through getDateFromSeconds, and the icon switches between pause
        // and play to match.
        if(message.isPlaying()){
            this.textViewSeconds.setText(String.format("%02d:%02d",
                    TimeUnit.MILLISECONDS.toMinutes((long) message.getStartTime()),
                    TimeUnit.MILLISECONDS.toSeconds((long) message.getStartTime()) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) message.getStartTime()))
            ));
            this.imageButtonPlay.setImageResource(R.drawable.ic_pause_black_24dp);
        } else {
            this.textViewSeconds.setText(AppUtils.getDateFromSeconds(message.getSeconds()));
            this.imageButtonPlay.setImageResource(R.drawable.ic_play_arrow_black_24dp);
        }

        this.timeTextView.setText(dateFormat.format(mc.getDateSent()));
        // Only own messages get a status icon. SENT shows the done icon, OTHER_RECEIVED done-all
        // and OTHER_VISUALIZED done-send-all, and these three also hide the spinner. Any other
        // status shows the schedule icon and leaves the spinner as set above.
        if (mc.isMine()) {
            if (mc.getStatus().equals(StatusType.SENT)) {
                this.loading.setVisibility(View.GONE);
                this.messageStatus.setImageResource(R.drawable.ic_done_black_18dp);
            } else if (mc.getStatus().equals(StatusType.OTHER_RECEIVED)) {
                this.loading.setVisibility(View.GONE);
                this.messageStatus.setImageResource(R.drawable.ic_done_all_black_18dp);
            } else if (mc.getStatus().equals(StatusType.OTHER_VISUALIZED)) {
                this.loading.setVisibility(View.GONE);
                this.messageStatus.setImageResource(R.drawable.ic_done_send_all_black_18dp);
            } else {
                this.messageStatus.setImageResource(R.drawable.ic_schedule_black_18dp);
            }
        }
    }

    /**
     * Only the release of the thumb acts, so a drag issues a single seek rather than one per step.
     */
    class SeekBarChange implements SeekBar.OnSeekBarChangeListener {

        MessageTypeAudio message;

        public SeekBarChange(MessageTypeAudio message) {
            this.message = message;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // The progress is written into the message before seekTo, so the adapter receives the
            // message already holding its new start time.
            message.setStartTime(seekBar.getProgress());
            adapter.seekTo(message);
        }
    }

    class PlayClick implements View.OnClickListener {

        MessageTypeAudio message;

        public PlayClick(MessageTypeAudio message) {
            this.message = message;
        }

        @Override
        public void onClick(View v) {
            // Taps are ignored while ChatActivity.ON_ACTION_MODE is set.
            if(!ChatActivity.ON_ACTION_MODE){
                adapter.startPlay(message);
            }
        }
    }
}
