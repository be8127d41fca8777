/*
 * Binds a text message row: the text, the localized send time and, for the user's own messages, a
 * delivery-status icon. The bubble background depends on the previous message, which the adapter
 * passes in, or null for the first row. A message from the same side on the same day as the
 * previous one gets the "ext" continuation balloon; otherwise it gets the normal balloon.
 */
package com.br.tallania.widget.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.br.tallania.MyApplication;
import com.br.tallania.R;
import com.br.tallania.entity.MessageChat;
import com.br.tallania.entity.MessageSeparator;
import com.br.tallania.entity.type.StatusType;

import io.github.rockerhieu.emojicon.EmojiconTextView;

import java.util.Calendar;

public class MessageTextHolder extends RecyclerView.ViewHolder implements View.OnClickListener, MessageHolder {
    /**
     * A time-only format following the device's locale and 12/24-hour setting, built once when the
     * class loads and shared by all rows, so a later change to that setting is not picked up.
     */
    static java.text.DateFormat dateFormat = DateFormat.getTimeFormat(MyApplication.getAppContext());
    private TextView timeTextView;
    private EmojiconTextView messageTextView;
    private ImageView messageStatus;
    private LinearLayout bubble;

    public MessageTextHolder(View itemView) {
        super(itemView);
        messageTextView = (EmojiconTextView) itemView.findViewById(R.id.message_text);
        timeTextView = (TextView) itemView.findViewById(R.id.time_text);
        messageStatus = (ImageView) itemView.findViewById(R.id.user_reply_status);
        bubble = (LinearLayout) itemView.findViewById(R.id.bubble);
    }

    @Override
    public void onClick(View view) {
    }

    public void bindMessage(final MessageChat message, MessageChat prevMessage) {
        messageTextView.setText(message.getMessage());
        // Format the stored timestamp into a readable String.
        timeTextView.setText(dateFormat.format(message.getDateSent()));
        boolean ext= false;
        if (message.isMine()) {
            if (prevMessage != null) {
                // Same sender on the same day continues the previous bubble.
                Calendar c1 = Calendar.getInstance();
                c1.setTime(message.getDateSent());
                Calendar c2 = Calendar.getInstance();
                c2.setTime(prevMessage.getDateSent());
                // Only the day-of-year field is compared, not the year.
                if(prevMessage.isMine() && c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR)){
                    ext = true;
                }
            }

            if(ext){
                bubble.setBackgroundResource(R.drawable.balloon_outgoing_normal_ext);
            }
            else {
                bubble.setBackgroundResource(R.drawable.balloon_outgoing_normal);
            }

            // SENT shows one check, OTHER_RECEIVED the double check, OTHER_VISUALIZED its own
            // icon, and any other status the clock icon.
            if (message.getStatus().equals(StatusType.SENT))
                messageStatus.setImageResource(R.drawable.ic_done_black_18dp);
            else if (message.getStatus().equals(StatusType.OTHER_RECEIVED))
                messageStatus.setImageResource(R.drawable.ic_done_all_black_18dp);
            else if (message.getStatus().equals(StatusType.OTHER_VISUALIZED))
                messageStatus.setImageResource(R.drawable.ic_done_send_all_black_18dp);
            else
                messageStatus.setImageResource(R.drawable.ic_schedule_black_18dp);
        }
        else {
            if (prevMessage != null) {
                Calendar c1 = Calendar.getInstance();
                c1.setTime(message.getDateSent());
                Calendar c2 = Calendar.getInstance();
                c2.setTime(prevMessage.getDateSent());

                // Unlike the outgoing branch, a separator as the previous row forces the normal
                // balloon.
                if(!prevMessage.isMine() && c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR) && !(prevMessage instanceof MessageSeparator)){
                    ext = true;
                }
            }
            if(ext){
                bubble.setBackgroundResource(R.drawable.balloon_incoming_normal_ext);
            }
            else {
                bubble.setBackgroundResource(R.drawable.balloon_incoming_normal);
            }
        }
    }
}
