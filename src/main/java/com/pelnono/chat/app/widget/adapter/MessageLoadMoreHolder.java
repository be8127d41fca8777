package com.pelnono.chat.app.widget.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.pelnono.chat.app.controller.MessageController;
import com.pelnono.chat.app.entity.MessageChat;
import com.pelnono.chat.app.entity.MessageSeparator;

import java.util.List;

/**
 * Row that, when tapped, removes itself and puts earlier messages at the front of the shared list
 * it was given.
 */
public class MessageLoadMoreHolder extends RecyclerView.ViewHolder implements View.OnClickListener, MessageHolder{

    private List<MessageChat> messages;

    public MessageLoadMoreHolder(final View view, List<MessageChat> messages) {
        super(view);
        this.messages = messages;
        view.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int position = getAdapterPosition();
        // A row already removed, or not yet laid out again, has no position.
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        MessageChat clicked = this.messages.get(position);

        // Remove clicked item from list
        synchronized (messages) {
            this.messages.remove(position);

            // Drop leading separators, then load the earlier messages once
            int n = 0;
            // n stays 0, so separators are dropped from the head one by one until the first
            // message is not a separator.
            while(messages.size()>0){
                MessageChat msg = messages.get(n);
                if(msg instanceof MessageSeparator){
                    messages.remove(n);
                    continue;
                }

                // The message that followed the clicked row now sits at its position.
                MessageChat nextMessageClicked = messages.get(position);
                List<MessageChat> previousMessages = MessageController.getInstance().list(nextMessageClicked.getIdProfile());
                // Earlier messages go in ahead of everything already shown.
                messages.addAll(0, previousMessages);
                break;
            }
        }
        // The row is attached to the RecyclerView while it is clicked; its adapter redraws the
        // changed list.
        ((RecyclerView) itemView.getParent()).getAdapter().notifyDataSetChanged();
    }

    @Override
    public void bindMessage(MessageChat mc) {

    }

}
