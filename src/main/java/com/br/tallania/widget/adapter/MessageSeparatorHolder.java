/*
 * Binds a chat divider row, shown for the MESSAGE_SEPARATOR view type, by copying the message text
 * into its label; the previous message is ignored.
 */
package com.br.tallania.widget.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.br.tallania.R;
import com.br.tallania.entity.MessageChat;
import com.br.tallania.entity.MessageSeparator;

public class MessageSeparatorHolder extends RecyclerView.ViewHolder implements MessageHolder {

    TextView textDivider;

    public MessageSeparatorHolder(View itemView) {
        super(itemView);
        textDivider = (TextView) itemView.findViewById(R.id.textDivider);
    }

    public void bindMessage(final MessageChat message, MessageChat prevMessage) {
        // Any other message class leaves the divider as it was, and a layout without textDivider
        // is tolerated.
        if(message instanceof MessageSeparator) {
            if (textDivider != null) {
                textDivider.setText(message.getMessage());
            }
        }
    }

}
