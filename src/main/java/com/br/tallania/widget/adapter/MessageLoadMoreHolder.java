/*
 * Row that, when tapped, replaces itself in the shared message list with older messages. It
 * removes its own entry, strips separators that are now at the front, fetches the list for the
 * first remaining message's profile from MessageController, inserts it at index 0 under the list's
 * lock, and then refreshes the whole RecyclerView adapter.
 */
package com.br.tallania.widget.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.br.tallania.controller.MessageController;
import com.br.tallania.entity.MessageChat;
import com.br.tallania.entity.MessageSeparator;

import java.util.List;

public class MessageLoadMoreHolder extends RecyclerView.ViewHolder implements View.OnClickListener, MessageHolder {
    private List<MessageChat> messages;

    public MessageLoadMoreHolder(View itemView, List<MessageChat> messages) {
        super(itemView);
        this.messages = messages;
        itemView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int top = getAdapterPosition();
        MessageChat item = messages.get(top);
        synchronized (messages) {
            messages.remove(top);
            int i = 0;
            // Drop leading separators, then prepend the older messages once
            while (messages.size() > 0) {
                MessageChat mc = messages.get(i);
                if(mc instanceof MessageSeparator) {
                    // Index i stays 0, so each removal exposes the next front item; if only
                    // separators remain, the list ends up empty and nothing is loaded.
                    messages.remove(i);
                    continue;
                }
                // The profile id is read from the first message left after this row and any
                // leading separators are removed.
                List<MessageChat> list = MessageController.getInstance().list(mc.getIdProfile());
                messages.addAll(0, list);
                break;
            }
        }
        ((RecyclerView) itemView.getParent()).getAdapter().notifyDataSetChanged();
    }

    @Override
    public void bindMessage(MessageChat messageChat, MessageChat previous) {

    }
}
