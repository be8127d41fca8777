/*
 * Binds one text chat bubble: the message text, its send time in the device's time format, and,
 * only for the user's own messages, a delivery status icon.
 */
package com.pelnono.chat.app.widget.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnono.chat.app.MyApplication;
import com.pelnono.chat.app.R;
import com.pelnono.chat.app.entity.MessageChat;
import com.pelnono.chat.app.entity.type.StatusType;

import io.github.rockerhieu.emojicon.EmojiconTextView;

public class MessageTextHolder extends RecyclerView.ViewHolder implements View.OnClickListener, MessageHolder {

    // pega a data no formato hh:mm
    static java.text.DateFormat dateFormat = DateFormat.getTimeFormat(MyApplication.getAppContext());

    private EmojiconTextView messageTextView;
    private TextView timeTextView;
    private ImageView messageStatus;


    public MessageTextHolder(View itemView) {
        super(itemView);

        messageTextView = (EmojiconTextView) itemView.findViewById(R.id.message_text);
        timeTextView = (TextView) itemView.findViewById(R.id.time_text);
        messageStatus = (ImageView) itemView.findViewById(R.id.user_reply_status);

    }


    @Override
    public void onClick(View view) {

    }

    /**
     * Status checks run sent, then other-received, then other-visualized; any other status shows
     * the schedule icon. For messages from others the status image is never set here, so a
     * recycled view keeps whatever it showed before.
     */
    @Override
    public void bindMessage(MessageChat m) {
        messageTextView.setText(m.getMessage());
        // The static formatter is built once from the application context, so every holder shares
        // the time pattern in effect when the class loaded.
        timeTextView.setText(dateFormat.format(m.getDateSent()));

        if (m.isMine()) {
            if (m.getStatus().equals(StatusType.SENT)) {
                messageStatus.setImageResource(R.drawable.ic_done_black_18dp);
            } else if (m.getStatus().equals(StatusType.OTHER_RECEIVED)) {
                messageStatus.setImageResource(R.drawable.ic_done_all_black_18dp);
            } else if (m.getStatus().equals(StatusType.OTHER_VISUALIZED)) {
                messageStatus.setImageResource(R.drawable.ic_done_send_all_black_18dp);
            } else {
                messageStatus.setImageResource(R.drawable.ic_schedule_black_18dp);
            }
        }
    }


}
