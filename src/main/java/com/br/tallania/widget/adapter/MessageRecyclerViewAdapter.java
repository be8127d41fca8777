/*
 * Feeds a chat message list into a RecyclerView, mapping each message to one of eight view types
 * by its class, media type and whether it is the user's own, then inflating the matching layout
 * and holder. It also owns one MediaPlayer shared by all audio rows. startPlay toggles playback
 * for a single message, tracked by idPlaying, and a Handler-posted UpdateSongTime runnable
 * refreshes that row's progress every 100 ms until playback ends or another message takes over. A
 * SparseBooleanArray of selected positions drives each row's activated state, and toggling a
 * selection first stops any audio.
 */
package com.br.tallania.widget.adapter;

import android.Manifest;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.br.tallania.R;
import com.br.tallania.controller.MessageController;
import com.br.tallania.entity.MessageChat;
import com.br.tallania.entity.MessageLoadMore;
import com.br.tallania.entity.MessageSeparator;
import com.br.tallania.entity.MessageTypeAudio;
import com.br.tallania.entity.TalkChat;
import com.br.tallania.entity.type.MessageType;
import com.google.firebase.crash.FirebaseCrash;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

public class MessageRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = "ViewAdapter";

    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder; 0 is also
     * the fallback for plain received text.
     */
    public final static int TYPE_TXT_RECEIVED = 0;
    public final static int TYPE_TXT_SENT = 1;
    public final static int TYPE_IMG_RECEIVED = 2;
    public final static int TYPE_IMG_SENT = 3;
    public final static int MESSAGE_SEPARATOR = 4;
    public final static int MESSAGE_LOAD_MORE = 5;
    public final static int TYPE_AUDIO_RECEIVED = 6;
    public final static int TYPE_AUDIO_SENT = 7;
    /**
     * Id of the audio message that currently owns mediaPlayer; 0 means nothing is playing, and
     * both stopPlaying and the end of playback reset it to 0.
     */
    private long idPlaying;
    /**
     * Created lazily in startPlay, and released and set to null whenever playback is stopped or
     * finishes.
     */
    private MediaPlayer mediaPlayer;
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the adapter, and
     * every UpdateSongTime tick runs there.
     */
    private Handler myHandler=new Handler();
    private List<MessageChat> messages;
    private Context context;
    private TalkChat talkChat;
    /**
     * Keyed by adapter position, not message id, so inserting or removing messages changes which
     * rows show as selected.
     */
    private SparseBooleanArray selectedItems;

    public List<MessageChat> getMessages() {
        return messages;
    }

    /**
     * Only swaps the reference and notifies nothing; the caller must trigger a refresh itself.
     */
    public void setMessages(List<MessageChat> itens){
        this.messages = itens;
    }

    public MessageRecyclerViewAdapter(List<MessageChat> itens, TalkChat talkChat, Context context) {
        this.messages = itens;
        this.context = context;
        this.talkChat = talkChat;
        selectedItems = new SparseBooleanArray();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        RecyclerView.ViewHolder holder = null;
        View view = null;
        switch (viewType) {
            case TYPE_TXT_RECEIVED:
                    view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.chat_user1_item, viewGroup, false);
                    holder = new MessageTextHolder(view);
                break;
            case TYPE_TXT_SENT:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.chat_user2_item, viewGroup, false);
                holder = new MessageTextHolder(view);
                break;
            case TYPE_IMG_RECEIVED:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.chat_user1_img_item, viewGroup, false);
                holder = new MessageImageHolder(view, this);
                break;
            case TYPE_IMG_SENT:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.chat_user2_img_item, viewGroup, false);
                holder = new MessageImageHolder(view, this);
                break;
            case MESSAGE_SEPARATOR:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.chat_divider, viewGroup, false);
                holder = new MessageSeparatorHolder(view);
                break;
            case MESSAGE_LOAD_MORE:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.chat_load_more, viewGroup, false);
                // The load-more holder receives the same list reference the adapter reads from.
                holder = new MessageLoadMoreHolder(view, messages);
                break;
            case TYPE_AUDIO_RECEIVED:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.chat_user1_audio_item, viewGroup, false);
                holder = new MessageAudioHolder(view, this);
                break;
            case TYPE_AUDIO_SENT:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.chat_user2_audio_item, viewGroup, false);
                holder = new MessageAudioHolder(view, this);
                break;
        }
        return holder;
    }

    /**
     * Clears the playing flag and refreshes the row of every audio message marked playing, but
     * stops and releases the shared player only for the one whose id matches idPlaying. Resetting
     * idPlaying afterwards lets the next startPlay of any message begin fresh.
     */
    public void stopPlaying() {
        try {
            for (int i = 0; i < getMessages().size(); i++) {
                MessageChat m = getMessages().get(i);
                if (m instanceof MessageTypeAudio) {
                    MessageTypeAudio audio = (MessageTypeAudio) m;
                    if (audio.isPlaying()) {
                        if (idPlaying == audio.getId() && mediaPlayer != null) {
                            if (mediaPlayer.isPlaying()) {
                                mediaPlayer.stop();
                            }
                            mediaPlayer.release();
                            mediaPlayer = null;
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

    public void seekTo(MessageTypeAudio message) {
        try {
            // Moves the live player only when this message is the one playing; otherwise the new
            // start time stays on the message and is applied the next time startPlay plays it.
            if (message.getId() == idPlaying && mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.seekTo((int) message.getStartTime());
            }
        } catch (Exception e) {
            Log.e(TAG, "seekTo", e);
        }
    }

    public int getMessagePosition(MessageChat messageChat){
        // Scans from the last position backwards and returns the first id match; with no match it
        // returns 0, which callers cannot tell apart from a real match at position 0.
        for (int i = getMessages().size() - 1; i >= 0; i--) {
            MessageChat m = getMessages().get(i);
            if(m.getId() == messageChat.getId()){
                return i;
            }
        }
        return 0;
    }

    public void startPlay(MessageTypeAudio message) {
        try {
            String permission = Manifest.permission.READ_EXTERNAL_STORAGE;
            String permission2 = Manifest.permission.WRITE_EXTERNAL_STORAGE;
            // Without both storage permissions the method only requests them and plays nothing, so
            // playback needs another call once they are granted.
            if (!EasyPermissions.hasPermissions(context, permission, permission2)) {
                EasyPermissions.requestPermissions(
                        context, context.getResources().getString(R.string.permission_read_write_storage), MessageImageHolder.RC_STORAGE_PERMS_DOWNLOAD,  permission, permission2);
            } else {
                // A remote (http) URL is downloaded instead of played. Only a local file
                // path reaches the MediaPlayer.
                if (message.getUrl() != null && message.getUrl().contains("http")) {
                    MessageController.getInstance().downloadAudio(message);
                } else {
                    // Calling again for the message already playing just stops it, so this acts as
                    // a play/stop toggle; a different message first stops whatever was playing.
                    if (message.getId() != idPlaying) {
                        stopPlaying();
                        idPlaying = message.getId();
                        message.setPlaying(true);
                        if (mediaPlayer == null) {
                            mediaPlayer = new MediaPlayer();
                        }

                        mediaPlayer.setDataSource(new File(message.getUrl()).toString());
                        mediaPlayer.prepare();
                        mediaPlayer.start();
                        // A saved position is resumed only if it lies inside the clip with more
                        // than 100 ms left. For example, a start of 5000 with a final time of 5050
                        // gives 5000 < 4950 false, so playback restarts at 0.
                        if (message.getStartTime() > 0 && message.getStartTime() < ((double) message.getFinalTime() - 100)) {
                            mediaPlayer.seekTo((int) message.getStartTime());
                        } else {
                            mediaPlayer.seekTo(0);
                        }
                        // Overwrites the saved values with the player's real duration and position
                        // so the row's progress starts from what is actually playing.
                        message.setFinalTime(mediaPlayer.getDuration());
                        message.setStartTime(mediaPlayer.getCurrentPosition());
                        // First progress tick; UpdateSongTime reposts itself every 100 ms while
                        // playback continues.
                        myHandler.postDelayed(new UpdateSongTime(message), 100);
                    } else {
                        stopPlaying();
                    }
                    // If the message is no longer in the list, getMessagePosition yields 0 and the
                    // first row is refreshed instead.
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
     * Progress ticker for one audio message. Its row position is looked up once at construction,
     * so if rows shift while it runs, it keeps refreshing the old position.
     */
    private class UpdateSongTime implements Runnable {
        MessageTypeAudio messageTypeAudio;
        int position = 0;
        public UpdateSongTime(MessageTypeAudio messageTypeAudio){
            this.messageTypeAudio = messageTypeAudio;
            position = getMessagePosition(messageTypeAudio);
        }

        public void run() {
            try {
                // Only the message that still owns the player updates progress; once idPlaying has
                // moved on, the ticker clears the flag and stops reposting.
                if (idPlaying == messageTypeAudio.getId()) {
                    if (mediaPlayer != null) {
                        messageTypeAudio.setFinalTime(mediaPlayer.getDuration());
                        messageTypeAudio.setStartTime(mediaPlayer.getCurrentPosition());
                        // Keeps ticking while the position is below the duration and the player
                        // still reports playing; anything else is treated as the end of playback.
                        if (messageTypeAudio.getStartTime() < messageTypeAudio.getFinalTime() && mediaPlayer.isPlaying()) {
                            myHandler.postDelayed(this, 100);
                        } else {
                            idPlaying = 0;
                            messageTypeAudio.setPlaying(false);
                            // Setting the start time to the full duration shows a completed clip,
                            // and the next startPlay then takes the seekTo(0) branch because the
                            // start is not below final minus 100.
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
                } else {
                    messageTypeAudio.setPlaying(false);
                    myHandler.removeCallbacks(this);
                }
                // Refreshes the row on every tick, including the final one that clears the playing
                // state.
                notifyItemChanged(position);
            } catch (Exception e) {
                Log.e(TAG, "seekTo", e);
            }
        }
    }

    /**
     * Passes the previous message (null at position 0) so holders can style continuation rows. The
     * cast requires every holder to implement MessageHolder, and any failure is only reported,
     * leaving the row with its old content.
     */
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        MessageChat oldMessage = null, message = null;
        try {
            if ((position - 1) >= 0) {
                oldMessage = messages.get(position - 1);
            }
            message = messages.get(position);
            ((MessageHolder)holder).bindMessage(message, oldMessage);
            holder.itemView.setActivated(selectedItems.get(position, false));
        } catch (Exception e) {
            FirebaseCrash.report(e);
        }
    }

    @Override
    public long getItemId(int position) {
        return messages.get(position).getId();
    }

    @Override
    public int getItemViewType(int position) {
        // Separator and load-more rows are recognised by class before getType is read; null
        // messages and text from others fall through to 0, TYPE_TXT_RECEIVED.
        int result = 0;
        MessageChat message = messages.get(position);
        if(message != null){
            if ( message instanceof MessageSeparator) {
                result = MESSAGE_SEPARATOR;
            }
            else if( message instanceof MessageLoadMore){
                result = MESSAGE_LOAD_MORE;
            }
            else if (message.getType().equals(MessageType.IMAGE)) {
                if (!message.isMine()) {
                    result = TYPE_IMG_RECEIVED;
                } else {
                    result = TYPE_IMG_SENT;
                }
            } else if (message.getType().equals(MessageType.AUDIO)) {
                if (!message.isMine()) {
                    result = TYPE_AUDIO_RECEIVED;
                } else {
                    result = TYPE_AUDIO_SENT;
                }
            } else if (message.isMine()) {
                result = TYPE_TXT_SENT;
            }
        }
        return result;
    }

    @Override
    public int getItemCount() {
        // A null list is shown as empty.
        return messages != null ? messages.size() : 0;
    }



    /*Manage Selected messages*/
    public void toggleSelection(int pos) {
        stopPlaying();
        // A deselected position is deleted rather than set to false, so the array's size counts
        // only selected rows.
        if (selectedItems.get(pos, false)) {
            selectedItems.delete(pos);
        }
        else {
            selectedItems.put(pos, true);
        }
        notifyItemChanged(pos);
    }

    /**
     * Rebinds every row, because any row may have been showing as activated.
     */
    public void clearSelections() {
        selectedItems.clear();
        notifyDataSetChanged();
    }

    /**
     * Returns the live array, so a caller's changes alter which rows show as selected.
     */
    public SparseBooleanArray getSelectedIds() {
        return selectedItems;
    }

    public int getSelectedItemCount() {
        return selectedItems.size();
    }

    public List<Integer> getSelectedItems() {
        List<Integer> items = new ArrayList<>(selectedItems.size());
        // SparseBooleanArray keeps its keys sorted, so the positions come out in ascending order.
        for (int i = 0; i < selectedItems.size(); i++) {
            items.add(selectedItems.keyAt(i));
        }
        return items;
    }

    public TalkChat getTalkChat() {
        return talkChat;
    }
}
