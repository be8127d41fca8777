package com.pelnono.chat.app.widget.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.crash.FirebaseCrash;
import com.pelnono.chat.app.R;
import com.pelnono.chat.app.controller.TypingController;
import com.pelnono.chat.app.entity.MessageChat;
import com.pelnono.chat.app.entity.TalkChat;
import com.pelnono.chat.app.entity.type.MessageType;
import com.pelnono.chat.app.entity.type.StatusType;
import com.pelnono.chat.app.util.AppUtils;
import com.pelnono.chat.app.util.PicassoBigCache;
import com.pelnono.chat.app.util.RoundImageTransformation;
import com.squareup.picasso.Callback;

import io.github.rockerhieu.emojicon.EmojiconTextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Talk adapter
 */
public class TalksAdapter extends BaseAdapter {

	/**
	 * Talk view holder
	 */
	public class ViewHolder {
		public ImageView imgChatBlock;
		public ImageView imgProfile;
		public TextView title;
		public EmojiconTextView subTitle;
		public TextView time;
		public TextView newMsg;
		public String imagePath;
		public ImageView imgSend;
		public ImageView imgTypeContent;
	}

	/**
	 * Dateformat to Talk time data
	 */
	private static DateFormat dateFormat;
	private static DateFormat dateFormat2;

	/**
	 * Talk data
	 */
	private List<TalkChat> talks;

	/**
	 * The talks as the list view was last told of them. MainActivity changes talks on background
	 * threads under the list's lock, so notifyDataSetChanged copies them here on the UI thread.
	 */
	private List<TalkChat> shown = new ArrayList<TalkChat>();
	
	/**
	 * Context Adapter
	 */
	private Context mContext;

	/**
	 * Object selection
	 */
	private SparseBooleanArray mSelectedItemsIds;
	
	/**
	 * Init TalksAdapter
	 * @param context {Context}
	 * @param talks {List} of TalkChat
	 */
	public TalksAdapter(Context context, List<TalkChat> talks) {
		mContext = context;
		setTalks(talks);
		if (dateFormat==null) {
			dateFormat = android.text.format.DateFormat.getTimeFormat(mContext);
			dateFormat2 = android.text.format.DateFormat.getDateFormat(mContext);
		}
		mSelectedItemsIds = new SparseBooleanArray();
	}

	@Override
	public void notifyDataSetChanged() {
		synchronized (talks) {
			shown = new ArrayList<TalkChat>(talks);
		}
		super.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return shown.size();
	}

	@Override
	public Object getItem(int position) {
		return shown.get(position);
	}

	@Override
	public long getItemId(int position) {
        return shown.get(position).getId();
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public int getItemViewType(int position) {
		return 1;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View v = null;
		try {
			TalkChat c = (TalkChat)getItem(position);

			final ViewHolder holder;

			if (convertView == null) {

	            LayoutInflater li = LayoutInflater.from(mContext);
	            v = li.inflate(R.layout.conversa_row, null, false);

	        	holder = new ViewHolder();
				holder.imgProfile = (ImageView) v.findViewById(R.id.roundedImageView);
				holder.imgChatBlock = (ImageView) v.findViewById(R.id.blockChatImg);
				holder.title = (TextView) v.findViewById(R.id.textViewTitulo);
				holder.subTitle = (EmojiconTextView) v.findViewById(R.id.textViewSubTitulo);
				holder.time = (TextView) v.findViewById(R.id.textViewTime);
				holder.newMsg = (TextView) v.findViewById(R.id.textViewNewMsg);
				holder.imgSend = (ImageView) v.findViewById(R.id.imgEnvio);
				holder.imgTypeContent = (ImageView) v.findViewById(R.id.imgTypeContent);
				v.setTag(holder);			

	        } else {

				// Get holder
	        	v = convertView;
				holder = (ViewHolder) v.getTag();

	        }

			holder.imgProfile.setTag(Integer.valueOf(position));
			holder.subTitle.setVisibility(View.VISIBLE);
			holder.time.setVisibility(View.VISIBLE);
			holder.newMsg.setVisibility(View.VISIBLE);

			holder.imagePath = c.getImageProfileThumb();

			if (!AppUtils.isEmpty(c.getImageProfileThumb())) {

				PicassoBigCache.getInstance()
						.getPicassoBigCache()
						.load(c.getImageProfileThumb())
						.fit().transform(
								RoundImageTransformation.getInstance())
						.placeholder(R.drawable.default_avatar_round)
						.error(R.drawable.default_avatar_round)
						.into(holder.imgProfile, new Callback() {
							@Override
							public void onSuccess() {

							}

							@Override
							public void onError() {

							}

						});

			} else {
				PicassoBigCache.getInstance()
						.getPicassoBigCache()
						.load(R.drawable.default_avatar_round)
						.fit()
						.into(holder.imgProfile);

			}

			holder.imgTypeContent.setVisibility(ImageView.VISIBLE);
			
			holder.title.setText(c.getNick());

			MessageChat last = c.getLastMessage();
			
			if (last != null) {
				
				if (last.getType() == MessageType.IMAGE) {
					holder.imgTypeContent.setImageResource(R.drawable.ic_camera_alt_black_24dp);
					holder.subTitle.setText(mContext.getResources().getText(R.string.image));
				} else if (last.getType() == MessageType.AUDIO) {
					holder.imgTypeContent.setImageResource(R.drawable.ic_mic_black_24dp);
					holder.subTitle.setText(last.getMessage());
				}else {
					holder.imgTypeContent.setVisibility(View.GONE);
					holder.subTitle.setText(last.getMessage());
				}

				if (last.isMine()) {
					holder.imgSend.setVisibility(View.VISIBLE);
					if (last.getStatus().equals(StatusType.SEND)) {
						holder.imgSend.setImageResource(R.drawable.ic_schedule_black_18dp);
					} else if (last.getStatus().equals(StatusType.SENT)) {
						holder.imgSend.setImageResource(R.drawable.ic_done_black_18dp);
					} else if (last.getStatus().equals(StatusType.OTHER_RECEIVED)) {
						holder.imgSend.setImageResource(R.drawable.ic_done_all_black_18dp);
					} else if (last.getStatus().equals(StatusType.OTHER_VISUALIZED)) {
						holder.imgSend.setImageResource(R.drawable.ic_done_send_all_black_18dp);
					}
					if (last.getStatus().equals(StatusType.EXCLUDED)){
						holder.imgSend.setVisibility(View.GONE);
					}
				} else {
					holder.imgSend.setVisibility(View.GONE);
				}

				if (last.getDateSent()!=null) {
					
					int dayToday = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
					
					Calendar calTemp = Calendar.getInstance(); 
					calTemp.setTime(last.getDateSent());
					int dayMessage = calTemp.get(Calendar.DAY_OF_YEAR);
					
					if (dayToday==dayMessage && Calendar.getInstance().get(Calendar.YEAR)==calTemp.get(Calendar.YEAR)) {
						holder.time.setText(dateFormat.format( last.getDateSent() ));
					} else {
						holder.time.setText(dateFormat2.format(last.getDateSent() ));
					}
					
				} else {
					holder.time.setText("");
				}

				long news = c.getNews();
				if (news>0) {
					holder.newMsg.setText(String.valueOf(news));
					holder.newMsg.setVisibility(View.VISIBLE);
				} else {
					holder.newMsg.setVisibility(View.GONE);
				}
				
			} else {
				
				holder.subTitle.setVisibility(View.GONE);
				holder.time.setVisibility(View.GONE);
				holder.newMsg.setVisibility(View.GONE);
				holder.imgSend.setVisibility(View.GONE);
				holder.imgTypeContent.setVisibility(View.GONE);
				
			}

			if (TypingController.getInstance().isTyping(c.getIdProfile())) {
				holder.subTitle.setVisibility(View.VISIBLE);
				holder.subTitle.setText(R.string.typing);
				holder.subTitle.setTypeface(Typeface.DEFAULT_BOLD);
				holder.subTitle.setTextColor(ContextCompat.getColor(mContext,R.color.colorTyping));
				holder.imgSend.setVisibility(View.GONE);
				holder.imgTypeContent.setVisibility(View.GONE);
			} else {
				holder.subTitle.setTextColor(ContextCompat.getColor(mContext,R.color.chatListColor));
				holder.subTitle.setTypeface(Typeface.DEFAULT);
			}

		} catch (Exception e) {
			Log.e("Talks adapater", e.getMessage(), e);
			FirebaseCrash.report(e);
		}

		return v;
	}
	
	/**
	 * Selection a object
	 * @param position {int}
	 */
	public void toggleSelection(int position) {
		selectView(position, !mSelectedItemsIds.get(position));
	}

	/**
	 * Selection objects
	 * @param position {int} 
	 * @param value {boolean}
	 */
	public void selectView(int position, boolean value) {
		if (value)
			mSelectedItemsIds.put(position, value);
		else
			mSelectedItemsIds.delete(position);
		notifyDataSetChanged();
	}

	/**
	 * Gets selected objet ids
	 */
	public SparseBooleanArray getSelectedIds() {
		return mSelectedItemsIds;
	}

	/**
	 * Remove selection
	 */
	public void removeSelection() {
		mSelectedItemsIds = new SparseBooleanArray();
		notifyDataSetChanged();
	}

	public List<TalkChat> getTalks() {
		return talks;
	}

	public void setTalks(List<TalkChat> talks) {
		this.talks = talks;
	}

}
