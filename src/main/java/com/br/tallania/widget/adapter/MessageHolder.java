package com.br.tallania.widget.adapter;

import com.br.tallania.entity.MessageChat;

/**
 * Bind contract shared by message row holders. Each implementation casts the message to the
 * subtype it expects; previous is the row above, or null for the first.
 */
public interface MessageHolder {

    public void bindMessage(MessageChat message, MessageChat previous);
}
