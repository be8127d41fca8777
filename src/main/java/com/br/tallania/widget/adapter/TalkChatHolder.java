/*
 * Binds one conversation row of a RecyclerView list. The constructor looks up the child views
 * once, and bindMessage then fills the avatar, nick, last-message preview, send status, time,
 * unread count, typing state, selection mark and favorite mark from a TalkChat. The holder reads
 * the owning TalksAdapter's selection array and talk list, so a row's selected mark and its click
 * target both come from the adapter. Because holders are recycled, each bind first restores
 * visibility and later resets typeface and color, so state left by a previous talk does not carry
 * over. Clicks open the profile dialog for the avatar or the chat screen for the row, except while
 * in action mode.
 */
package com.br.tallania.widget.adapter;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.br.tallania.ChatActivity;
import com.br.tallania.MainActivity;
import com.br.tallania.MyApplication;
import com.br.tallania.R;
import com.br.tallania.controller.TypingController;
import com.br.tallania.dialog.DialogProfile;
import com.br.tallania.entity.MessageChat;
import com.br.tallania.entity.TalkChat;
import com.br.tallania.entity.type.MessageType;
import com.br.tallania.entity.type.StatusType;
import com.br.tallania.util.AppUtils;
import com.br.tallania.util.PicassoBigCache;
import com.br.tallania.util.RoundImageTransformation;
import com.br.tallania.util.SerialUtils;
import com.squareup.picasso.Callback;

import io.github.rockerhieu.emojicon.EmojiconTextView;

import java.text.DateFormat;
import java.util.Calendar;

public class TalkChatHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    /**
     * Shared by every holder and built once from the device locale. dateFormat gives the time of
     * day, which follows the user's 12/24-hour setting, and dateFormat2 gives the short date.
     */
    private static DateFormat dateFormat;
    private static DateFormat dateFormat2;

    private TalksAdapter adapter;
    public ImageView imgProfile;
    public ImageView imgChatBlock;
    public TextView title;
    public EmojiconTextView subTitle;
    public TextView time;
    public TextView newMsg;
    public ImageView imgSend;
    public ImageView imgTypeContent;
    public LinearLayout talkSelected;
    public LinearLayout talkFavorite;
    /**
     * Thumbnail URL of the talk most recently bound to this holder. When it is null or empty, the
     * default avatar is shown instead.
     */
    public String imagePath;

    /**
     * The adapter reference is kept so that bindMessage and onClick can reach the shared selection
     * array, the talk list and the hosting activity.
     */
    public TalkChatHolder(View itemView, TalksAdapter talksAdapter) {
        super(itemView);

        this.adapter = talksAdapter;
        imgProfile = (ImageView) itemView.findViewById(R.id.roundedImageView);
        imgChatBlock = (ImageView) itemView.findViewById(R.id.blockChatImg);
        title = (TextView) itemView.findViewById(R.id.textViewTitulo);
        subTitle = (EmojiconTextView) itemView.findViewById(R.id.textViewSubTitulo);
        time = (TextView) itemView.findViewById(R.id.textViewTime);
        newMsg = (TextView) itemView.findViewById(R.id.textViewNewMsg);
        imgSend = (ImageView) itemView.findViewById(R.id.imgEnvio);
        imgTypeContent = (ImageView) itemView.findViewById(R.id.imgTypeContent);
        talkSelected = (LinearLayout) itemView.findViewById(R.id.talkSelected);
        talkFavorite = (LinearLayout) itemView.findViewById(R.id.talkFavorite);

        // Only the first holder created fills both formatters, and later holders reuse them.
        if (dateFormat == null) {
            dateFormat = android.text.format.DateFormat.getTimeFormat(MyApplication.getAppContext());
            dateFormat2 = android.text.format.DateFormat.getDateFormat(MyApplication.getAppContext());
        }

        // The avatar and the whole row share this listener, and onClick tells them apart by view
        // id.
        imgProfile.setOnClickListener(this);
        itemView.setOnClickListener(this);
    }

    public void bindMessage(TalkChat talkChat) {
        // Undoes the hiding done by an earlier bind of a talk that had no last message.
        subTitle.setVisibility(View.VISIBLE);
        time.setVisibility(View.VISIBLE);
        newMsg.setVisibility(View.VISIBLE);

        imagePath = talkChat.getImageProfileThumb();
        if (!AppUtils.isEmpty(talkChat.getImageProfileThumb())) {
            // fit() scales the image to the view's bounds, and the round transform crops it. The
            // default round avatar is shown while loading and on failure.
            PicassoBigCache.getInstance().getPicassoBigCache().load(talkChat.getImageProfileThumb()).fit().transform(RoundImageTransformation.getInstance()).placeholder(R.drawable.default_avatar_round).error(R.drawable.default_avatar_round).into(imgProfile, new Callback() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onError() {
                }
            });
        } else {
            // The default avatar is also loaded through Picasso so that a pending thumbnail
            // request on this recycled view is replaced, not left to finish later.
            PicassoBigCache.getInstance().getPicassoBigCache().load(R.drawable.default_avatar_round).fit().into(imgProfile);
        }
        imgTypeContent.setVisibility(View.VISIBLE);

        title.setText(talkChat.getNick());

        MessageChat lastMessage = talkChat.getLastMessage();
        if (lastMessage != null) {
            // An image message shows a camera icon and the localized image label. Audio shows a
            // mic icon with the message text. Any other type hides the icon and shows the text.
            if (lastMessage.getType() == MessageType.IMAGE) {
                imgTypeContent.setImageResource(R.drawable.ic_camera_alt_black_24dp);
                subTitle.setText(MyApplication.getAppContext().getResources().getText(R.string.image));
            } else if (lastMessage.getType() == MessageType.AUDIO) {
                imgTypeContent.setImageResource(R.drawable.ic_mic_black_24dp);
                subTitle.setText(lastMessage.getMessage());
            } else {
                imgTypeContent.setVisibility(View.GONE);
                subTitle.setText(lastMessage.getMessage());
            }

            // The status icon is shown only for messages sent by this user; incoming messages hide
            // it.
            if (lastMessage.isMine()) {
                imgSend.setVisibility(View.VISIBLE);

                // Each status picks its own tick drawable. EXCLUDED matches none of these
                // branches, and the check below hides the icon for it.
                if (lastMessage.getStatus().equals(StatusType.SEND))
                    imgSend.setImageResource(R.drawable.ic_schedule_black_18dp);
                else if (lastMessage.getStatus().equals(StatusType.SENT))
                    imgSend.setImageResource(R.drawable.ic_done_black_18dp);
                else if (lastMessage.getStatus().equals(StatusType.OTHER_RECEIVED))
                    imgSend.setImageResource(R.drawable.ic_done_all_black_18dp);
                else if (lastMessage.getStatus().equals(StatusType.OTHER_VISUALIZED))
                    imgSend.setImageResource(R.drawable.ic_done_send_all_black_18dp);

                if (lastMessage.getStatus().equals(StatusType.EXCLUDED)) {
                    imgSend.setVisibility(View.GONE);
                }
            } else {
                imgSend.setVisibility(View.GONE);
            }

            if (lastMessage.getDateSent() != null) {
                // Comparing day-of-year alone would match the same date in another year, so the
                // year is compared too. For example, a message sent at 09:15 today shows the time,
                // while one from yesterday shows the date.
                int dayToday = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
                Calendar calTemp = Calendar.getInstance();
                calTemp.setTime(lastMessage.getDateSent());
                int dayMessage = calTemp.get(Calendar.DAY_OF_YEAR);

                if (dayToday == dayMessage && Calendar.getInstance().get(Calendar.YEAR) == calTemp.get(Calendar.YEAR)) {
                    time.setText(dateFormat.format(lastMessage.getDateSent()));
                } else {
                    time.setText(dateFormat2.format(lastMessage.getDateSent()));
                }
            } else {
                time.setText("");
            }

            // The unread count is shown as a plain number, so 3 appears as "3". Zero or a negative
            // count hides the badge.
            long news = talkChat.getNews();
            if (news > 0) {
                newMsg.setText(String.valueOf(news));
                newMsg.setVisibility(View.VISIBLE);
            } else {
                newMsg.setVisibility(View.GONE);
            }
        } else {
            // With no last message, all preview views are hidden, though the typing check below
            // can still show the subtitle.
            subTitle.setVisibility(View.GONE);
            time.setVisibility(View.GONE);
            newMsg.setVisibility(View.GONE);
            imgSend.setVisibility(View.GONE);
            imgTypeContent.setVisibility(View.GONE);
        }

        // Typing takes over the subtitle even when there is no last message, and it hides both
        // icons so only the bold colored label remains.
        if (TypingController.getInstance().isTyping(talkChat.getIdProfile())) {
            subTitle.setVisibility(View.VISIBLE);
            subTitle.setText(R.string.typing);
            subTitle.setTypeface(Typeface.DEFAULT_BOLD);
            subTitle.setTextColor(ContextCompat.getColor(MyApplication.getAppContext(), R.color.online));
            imgSend.setVisibility(View.GONE);
            imgTypeContent.setVisibility(View.GONE);
        } else {
            // Restores the normal color and weight, which a recycled holder may still carry from a
            // typing row.
            subTitle.setTextColor(ContextCompat.getColor(MyApplication.getAppContext(), R.color.chatListColor));
            subTitle.setTypeface(Typeface.DEFAULT);
        }

        // Selection is keyed by the talk id narrowed to int, the same conversion TalksAdapter
        // uses, so both sides look up the same key.
        int id = new Long(talkChat.getId()).intValue();
        if (adapter.getSelectedIds().get(id, false)) {
            talkSelected.setVisibility(View.VISIBLE);
        } else {
            talkSelected.setVisibility(View.GONE);
        }

        if (talkChat.isFavorite()) {
            talkFavorite.setVisibility(View.VISIBLE);
        } else {
            talkFavorite.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // In action mode these clicks do nothing here, and the row is left for selection handling.
        if (!MainActivity.ON_ACTION_MODE) {
            final int position = getAdapterPosition();

            // getAdapterPosition returns NO_POSITION (-1) while the item is being removed or
            // relaid out, so such clicks are dropped.
            if (position >= 0) {
                if (v.getId() == R.id.roundedImageView) {
                    TalkChat talkChat = adapter.getTalks().get(position);

                    DialogProfile dialog = new DialogProfile(adapter.getActivity(), null, talkChat);
                    dialog.onCreateDialog();
                } else {
                    // Row clicks start ChatActivity for the talk at this position.
                    Intent it = new Intent(adapter.getActivity(), ChatActivity.class);
                    Bundle bundle = new Bundle();
                    // The extra key "conversa" carries the result of SerialUtils.cloneObject for
                    // the talk, and the receiving screen must read the same key.
                    bundle.putSerializable("conversa", SerialUtils.cloneObject(adapter.getTalks().get(position)));
                    it.putExtras(bundle);
                    adapter.getActivity().startActivity(it);
                }
            }
        }
    }
}
