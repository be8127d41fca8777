/*
 * Backs a chat RecyclerView. getItemViewType maps each MessageChat to one of eight row kinds,
 * onCreateViewHolder inflates the matching layout and holder, and onBindViewHolder lets the holder
 * fill the row and marks it activated when its position is selected. Audio rows call back into
 * startPlay and seekTo, which share one MediaPlayer and the id of the playing message. While a
 * clip plays, UpdateSongTime polls the player every 100 ms on the handler, copying position and
 * duration into the message and refreshing its row until playback ends or another clip takes over.
 */
package com.pelnono.chat.app.widget.adapter;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.firebase.crash.FirebaseCrash;
import com.pelnono.chat.app.R;
import com.pelnono.chat.app.controller.MessageController;
import com.pelnono.chat.app.entity.MessageChat;
import com.pelnono.chat.app.entity.MessageLoadMore;
import com.pelnono.chat.app.entity.MessageSeparator;
import com.pelnono.chat.app.entity.MessageTypeAudio;
import com.pelnono.chat.app.entity.type.MessageType;

import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

public class MessageRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = "ViewAdapter";
    private List<MessageChat> messages;
    private Context context;
    //armazena as posições dos items selecionados
    private SparseBooleanArray selectedItems;
    /**
     * Id of the message whose audio currently owns mediaPlayer; 0 means nothing is playing.
     */
    private long idPlaying;

    public List<MessageChat> getMessages() {
        return messages;
    }

    public void setMessages(List<MessageChat> messages) {
        this.messages = messages;
    }

    public MessageRecyclerViewAdapter(List<MessageChat> messageList, Context context) {
        this.messages = messageList;
        this.context = context;
        selectedItems = new SparseBooleanArray();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewHolderType) {
        RecyclerView.ViewHolder holder = null;

        // tipos definidos em getItemViewType
        View view;
        // The numbers come from getItemViewType: 0, 2 and 6 are text, image and audio from others,
        // 1, 3 and 7 are the user's own, 4 is the divider and 5 the load-more row. Image and audio
        // holders get the adapter so their controls can call back into it.
        switch (viewHolderType) {
            case 0:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.chat_user1_item, parent, false);
                holder = new MessageTextHolder(view);
                break;
            case 1:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.chat_user2_item, parent, false);
                holder = new MessageTextHolder(view);
                break;
            case 2:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.chat_user1_img_item, parent, false);
                holder = new MessageImageHolder(view, this);
                break;
            case 3:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.chat_user2_img_item, parent, false);
                holder = new MessageImageHolder(view, this);
                break;
            case 4:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_divider, parent, false);
                holder = new MessageSeparatorHolder(view);
                break;
            case 5:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_load_more, parent, false);
                holder = new MessageLoadMoreHolder(view, messages);
                break;
            case 6:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.chat_user1_audio_item, parent, false);
                holder = new MessageAudioHolder(view, this);
                break;
            case 7:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.chat_user2_audio_item, parent, false);
                holder = new MessageAudioHolder(view, this);
                break;
        }

        return holder;
    }


    /**
     * Built with no looper argument, so it posts to the thread that created the adapter, and
     * UpdateSongTime runs there.
     */
    private Handler myHandler = new Handler();
    /**
     * One player shared by all audio rows; it is null whenever no clip is loaded, and startPlay
     * creates it on demand.
     */
    private MediaPlayer mediaPlayer;

    /**
     * Clears every audio row flagged as playing and refreshes it, but releases the player only
     * when that row's id matches idPlaying; afterwards idPlaying is 0. An exception is logged and
     * swallowed, so a failure midway leaves later rows and idPlaying unchanged.
     */
    public void stopPlaying() {
        try {
            for (int i = 0; i < getMessages().size(); i++) {
                MessageChat m = getMessages().get(i);
                if (m instanceof MessageTypeAudio ) {
                    MessageTypeAudio audio = (MessageTypeAudio) m;
                    if(audio.isPlaying()) {
                        if (idPlaying == audio.getId()) {
                            if (mediaPlayer != null) {
                                if (mediaPlayer.isPlaying()) {
                                    mediaPlayer.stop();
                                }
                                mediaPlayer.release();
                                mediaPlayer = null;
                            }
                        }
                        audio.setPlaying(false);
                        notifyItemChanged(i);
                    }
                }
            }

            idPlaying = 0;
        } catch (Exception e) {
            Log.e(TAG, "stopPlaying", e);
        }
    }

    /**
     * Jumps to the message's stored start time in milliseconds, but only when this message is the
     * current one and the player is running; otherwise just the stored time remains, and startPlay
     * reuses it on the next start.
     */
    public void seekTo(MessageTypeAudio message) {
        try {
                if (message.getId() == idPlaying) {
                    if (mediaPlayer != null) {
                        if (mediaPlayer.isPlaying()) {
                            mediaPlayer.seekTo((int) message.getStartTime());
                        }
                    }
                }
        } catch (Exception e) {
            Log.e(TAG, "seekTo", e);
        }
    }

    /**
     * Scans from the last row backwards and returns the first index with the same id; returns 0
     * when none matches, which is also the first row's position.
     */
    public int getMessagePosition(MessageChat messageChat) {
        for (int i = getMessages().size() - 1; i >= 0; i--) {
            MessageChat m = getMessages().get(i);
            if (m.getId() == messageChat.getId()) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Toggles one clip. Without both storage permissions it only requests them and plays nothing;
     * a URL containing "firebase" goes to MessageController.downloadAudio instead of being played.
     * Otherwise a different clip stops the current one and starts, while the same clip is simply
     * stopped.
     */
    public void startPlay(MessageTypeAudio message) {
        try {
            String readPermission =  android.Manifest.permission.READ_EXTERNAL_STORAGE;
            String writePermission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
            if (!EasyPermissions.hasPermissions(
                    context, readPermission, writePermission)) {
                EasyPermissions.requestPermissions(context,
                        context.getResources().getString(R.string.permission_read_write_storage),
                        MessageImageHolder.RC_STORAGE_PERMS_DOWNLOAD, readPermission, writePermission);
            } else {

                if (message.getUrl() != null && message.getUrl().contains("firebase")) {
                    MessageController.getInstance().downloadAudio(message);
                } else {
                    if (message.getId() != idPlaying) {
                        stopPlaying();
                        idPlaying = message.getId();
                        message.setPlaying(true);

                        if (mediaPlayer == null) {
                            mediaPlayer = new MediaPlayer();
                        }
                        // prepare is synchronous, so the clip is fully loaded before start and the
                        // seek below.
                        mediaPlayer.setDataSource(message.getUrl());
                        mediaPlayer.prepare();
                        mediaPlayer.start();

                        // Resumes from the saved position unless it is within 100 ms of the end.
                        // Example: finalTime 5000 and startTime 4950 fails 4950 < 4900, so
                        // playback restarts at 0; a finished clip, whose startTime UpdateSongTime
                        // sets to the duration, lands here too.
                        if (message.getStartTime() > 0 && message.getStartTime() < message.getFinalTime() - 100) {
                            //quando é o mesmo audio com play anterior
                            mediaPlayer.seekTo((int) message.getStartTime());
                        } else {
                            mediaPlayer.seekTo(0);
                        }
                        message.setFinalTime(mediaPlayer.getDuration());
                        message.setStartTime(mediaPlayer.getCurrentPosition());

                        // Starts the polling loop for this message.
                        myHandler.postDelayed(new UpdateSongTime(message), 100);

                    } else {
                        //pause
                        stopPlaying();
                    }

                    int position = getMessagePosition(message);
                    notifyItemChanged(position);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "startPlay", e);
            FirebaseCrash.report(e);
        }
    }

    /**
     * Every holder made above must implement MessageHolder or this cast throws. The activated flag
     * follows selectedItems by position so the layout can style selected rows.
     */
    @Override
    //popula a view a partir dos dados do model
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((MessageHolder) holder).bindMessage(messages.get(position));
        holder.itemView.setActivated(selectedItems.get(position, false));
    }

    @Override
    public long getItemId(int position) {
        return messages.get(position).getId();
    }

    /**
     * Separator and load-more rows are recognised by class before getType is read; other messages
     * split by type and isMine. A null entry falls back to 0.
     */
    @Override
    public int getItemViewType(int position) {
        MessageChat message = messages.get(position);
        int viewType = 0;
        if (message != null) {

            if (message instanceof MessageSeparator) {
                viewType = 4;
            } else if (message instanceof MessageLoadMore) {
                viewType = 5;
            } else if (message.getType().equals(MessageType.IMAGE)) {
                if (!message.isMine()) {
                    viewType = 2;
                } else {
                    viewType = 3;
                }
            } else if (message.getType().equals(MessageType.AUDIO)) {
                if (!message.isMine()) {
                    viewType = 6;
                } else {
                    viewType = 7;
                }
            } else {
                if (!message.isMine()) {
                    viewType = 0;
                } else {
                    viewType = 1;
                }
            }
        }
        return viewType;

    }

    // Gets the number of chats in the list
    @Override
    public int getItemCount() {
        return messages != null ? messages.size() : 0;
    }


    /*mantem a seleção de items a partir da posição*/
    public void toggleSelection(int pos) {
        stopPlaying();
        if (selectedItems.get(pos, false)) {
            selectedItems.delete(pos);
        } else {
            selectedItems.put(pos, true);
        }
        notifyItemChanged(pos);
    }

    // Remover seleção
    public void clearSelections() {
        selectedItems.clear();
        notifyDataSetChanged();
    }

    // Retorna total de items selecionados
    public int getSelectedItemCount() {
        return selectedItems.size();
    }

    // Retorna a lista de posições dos items selecionados
    public List<Integer> getSelectedItems() {
        // SparseBooleanArray keeps its keys sorted, so positions come back in ascending order.
        List<Integer> items = new ArrayList<>(selectedItems.size());
        for (int i = 0; i < selectedItems.size(); i++) {
            items.add(selectedItems.keyAt(i));
        }
        return items;
    }


    /**
     * Polling tick for one clip; it reposts itself every 100 ms while its message is current and
     * the player runs.
     */
    private class UpdateSongTime implements Runnable {

        MessageTypeAudio messageTypeAudio;
        int position = 0;
        public UpdateSongTime(MessageTypeAudio messageTypeAudio) {
            this.messageTypeAudio = messageTypeAudio;
            // Taken once, so every refresh targets the row the message held when playback began.
            position = getMessagePosition(messageTypeAudio);
        }

        public void run() {
            try {
                if(idPlaying == messageTypeAudio.getId()) {
                    if (mediaPlayer != null) {
                        messageTypeAudio.setFinalTime(mediaPlayer.getDuration());
                        messageTypeAudio.setStartTime(mediaPlayer.getCurrentPosition());
                        // Continues while the position is before the end and the player runs.
                        // Otherwise the clip counts as finished: idPlaying resets, startTime
                        // becomes the full duration so the next startPlay restarts from 0, and the
                        // player is released.
                        if (messageTypeAudio.getStartTime() < messageTypeAudio.getFinalTime() && mediaPlayer.isPlaying()) {
                            myHandler.postDelayed(this, 100);
                        } else {
                            idPlaying = 0;
                            messageTypeAudio.setPlaying(false);
                            messageTypeAudio.setStartTime(mediaPlayer.getDuration());
                            myHandler.removeCallbacks(this);
                            if (mediaPlayer.isPlaying()) {
                                mediaPlayer.stop();
                            }
                            mediaPlayer.release();
                            mediaPlayer = null;

                        }
                    } else {
                        idPlaying = 0;
                        messageTypeAudio.setPlaying(false);
                        myHandler.removeCallbacks(this);
                    }
                }else{
                    // Another clip took over or playback was stopped, so the loop ends without
                    // touching the shared player.
                    messageTypeAudio.setPlaying(false);
                    myHandler.removeCallbacks(this);
                }
                notifyItemChanged(position);

            } catch (Exception e) {
                Log.e(TAG, "seekTo", e);
            }
        }

    }
}
