/*
 * Binds an audio message row in the chat RecyclerView: the seek bar, the play or pause button with
 * elapsed or total time, a spinner while the message is started but not finished, the sent time,
 * and a delivery status icon for outgoing messages. The bubble background switches to a
 * continuation balloon when the previous message is from the same side on the same day. Seek and
 * play events go to the shared MessageRecyclerViewAdapter through listeners created for each bound
 * message.
 */
package com.br.tallania.widget.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.br.tallania.ChatActivity;
import com.br.tallania.MyApplication;
import com.br.tallania.R;
import com.br.tallania.entity.MessageChat;
import com.br.tallania.entity.MessageSeparator;
import com.br.tallania.entity.MessageTypeAudio;
import com.br.tallania.entity.type.StatusType;
import com.br.tallania.util.AppUtils;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class MessageAudioHolder extends RecyclerView.ViewHolder implements View.OnClickListener, MessageHolder {
    /**
     * Built once for the class from the application context, so the time pattern follows the
     * device's 12- or 24-hour setting as it stood when the class was loaded.
     */
    private static java.text.DateFormat dateFormat = DateFormat.getTimeFormat(MyApplication.getAppContext());
    private ProgressBar loading;
    private SeekBar seekBarPlay;
    private TextView timeTextView;
    private ImageView messageStatus;
    private TextView textViewSeconds;
    private ImageButton imageButtonPlay;
    /**
     * Shared adapter that receives the seek and play requests raised by this row's listeners.
     */
    private MessageRecyclerViewAdapter adapter;
    private View bubble;

    public MessageAudioHolder(View itemView, MessageRecyclerViewAdapter adapter) {
        super(itemView);
        this.adapter = adapter;
        loading = (ProgressBar) itemView.findViewById(R.id.progressBarDownload);
        timeTextView = (TextView) itemView.findViewById(R.id.time_text);
        messageStatus = (ImageView) itemView.findViewById(R.id.user_reply_status);
        imageButtonPlay = (ImageButton) itemView.findViewById(R.id.imageButtonPlay);
        textViewSeconds = (TextView) itemView.findViewById(R.id.textViewSeconds);
        seekBarPlay = (SeekBar) itemView.findViewById(R.id.seekBarPlay);
        bubble = itemView.findViewById(R.id.bubble);
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void bindMessage(MessageChat m, MessageChat previous) {
        // Only audio messages may be bound here; any other MessageChat subtype throws
        // ClassCastException.
        final MessageTypeAudio message = (MessageTypeAudio) m;

        seekBarPlay.setMax(message.getSeconds());
        seekBarPlay.setProgress((int) message.getStartTime());
        // New listeners are set on every bind because a recycled holder shows a different message,
        // and each listener keeps its own message reference.
        seekBarPlay.setOnSeekBarChangeListener(new SeekBarChange(message));
        imageButtonPlay.setOnClickListener(new PlayClick(message));

        // The finished and not-started states both show the play button; only a started,
        // unfinished message swaps it for an indeterminate spinner.
        if(message.isFinished()) {
            loading.setVisibility(View.GONE);
            imageButtonPlay.setVisibility(View.VISIBLE);
        } else if(message.isStarted()) {
            loading.setVisibility(View.VISIBLE);
            imageButtonPlay.setVisibility(View.GONE);
            loading.setIndeterminate(true);
        } else {
            loading.setVisibility(View.GONE);
            imageButtonPlay.setVisibility(View.VISIBLE);
        }

        // While playing, the label shows the current position and the button shows pause;
        // otherwise the label shows the full length and the button shows play.
        if(message.isPlaying()) {
            // The start time is read as milliseconds: 83000 gives 1 minute, then 83 - 60 = 23
            // seconds, printed as "01:23".
            textViewSeconds.setText(String.format("%02d:%02d",
                    TimeUnit.MILLISECONDS.toMinutes(message.getStartTime()),
                    TimeUnit.MILLISECONDS.toSeconds(message.getStartTime()) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(message.getStartTime()))
            ));

            imageButtonPlay.setImageResource(R.drawable.ic_pause_black_24dp);
        } else {
            textViewSeconds.setText(AppUtils.getDateFromSeconds(message.getSeconds()));
            imageButtonPlay.setImageResource(R.drawable.ic_play_arrow_black_24dp);
        }

        timeTextView.setText(dateFormat.format(m.getDateSent()));

        if (m.isMine()) {
            boolean ext = false;

            // A continuation balloon is used when the previous message is also outgoing and falls
            // on the same day of the year; the year itself is not compared.
            if (previous != null) {
                Calendar c1 = Calendar.getInstance();
                c1.setTime(m.getDateSent());

                Calendar c2 = Calendar.getInstance();
                c2.setTime(previous.getDateSent());

                if (previous.isMine()
                        && c1.get(Calendar.DAY_OF_YEAR) == c2
                        .get(Calendar.DAY_OF_YEAR)) {
                    ext = true;
                }
            }

            if (ext) {
                bubble.setBackgroundResource(R.drawable.balloon_outgoing_normal_ext);
            } else {
                bubble.setBackgroundResource(R.drawable.balloon_outgoing_normal);
            }

            // Each of the three known delivery statuses hides the spinner and picks its tick icon;
            // any other status leaves the spinner as set above and shows a clock.
            if(m.getStatus().equals(StatusType.SENT)) {
                loading.setVisibility(View.GONE);
                messageStatus.setImageResource(R.drawable.ic_done_black_18dp);
            } else if (m.getStatus().equals(StatusType.OTHER_RECEIVED)) {
                loading.setVisibility(View.GONE);
                messageStatus.setImageResource(R.drawable.ic_done_all_black_18dp);
            } else if (m.getStatus().equals(StatusType.OTHER_VISUALIZED)) {
                loading.setVisibility(View.GONE);
                messageStatus.setImageResource(R.drawable.ic_done_send_all_black_18dp);
            } else {
                messageStatus.setImageResource(R.drawable.ic_schedule_black_18dp);
            }
        } else {
            boolean ext = false;

            if (previous != null) {
                Calendar c1 = Calendar.getInstance();
                c1.setTime(m.getDateSent());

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
        }
    }

    /**
     * Acts only when the user lets go of the seek bar, not on each progress step.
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
            // The new position is written into the message before the adapter seeks, so a later
            // bind shows the new start point.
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
            // Taps are ignored while the chat is in action mode, so selecting rows does not start
            // playback.
            if(!ChatActivity.ON_ACTION_MODE) {
                adapter.startPlay(message);
            }
        }
    }
}
