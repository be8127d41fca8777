/*
 * Binding contract: a row holder receives one chat message to display.
 */
package com.pelnono.chat.app.widget.adapter;

import com.pelnono.chat.app.entity.MessageChat;

public interface MessageHolder {

    public void bindMessage(MessageChat message);
}
