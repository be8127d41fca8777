package com.pelnono.chat.app.widget.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.pelnono.chat.app.entity.MessageChat;

/**
 * Divider row. It binds no data and ignores clicks.
 */
public class MessageSeparatorHolder extends RecyclerView.ViewHolder implements View.OnClickListener, MessageHolder {


    public MessageSeparatorHolder(View itemView) {
        super(itemView);



    }


    @Override
    public void onClick(View view) {

    }

    @Override
    public void bindMessage(MessageChat m) {

    }


}
