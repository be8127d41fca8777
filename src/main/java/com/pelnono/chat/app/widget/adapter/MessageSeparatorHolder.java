package com.pelnono.chat.app.widget.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.pelnono.chat.app.R;
import com.pelnono.chat.app.entity.MessageChat;

/**
 * Divider row. It shows the day label held in the separator's text and ignores clicks.
 */
public class MessageSeparatorHolder extends RecyclerView.ViewHolder implements View.OnClickListener, MessageHolder {


    TextView textDivider;

    public MessageSeparatorHolder(View itemView) {
        super(itemView);
        textDivider = (TextView) itemView.findViewById(R.id.textDivider);



    }


    @Override
    public void onClick(View view) {

    }

    @Override
    public void bindMessage(MessageChat m) {
        textDivider.setText(m.getMessage());

    }


}
