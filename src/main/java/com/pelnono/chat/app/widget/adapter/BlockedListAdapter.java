/*
 * Supplies a list with one row per blocked TalkChat, showing a round profile thumbnail and the
 * chat's nick. getView inflates blocked_row only when no recycled view is passed in, and caches
 * its child views in a ViewHolder stored as the view's tag. Each bind then reloads the image
 * through the shared Picasso instance. The list is held by reference, so setmTalks swaps the data
 * that getCount and getItem read.
 */
package com.pelnono.chat.app.widget.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnono.chat.app.R;
import com.pelnono.chat.app.entity.TalkChat;
import com.pelnono.chat.app.util.AppUtils;
import com.pelnono.chat.app.util.PicassoBigCache;
import com.pelnono.chat.app.util.RoundImageTransformation;
import com.squareup.picasso.Callback;

import java.util.List;

public class BlockedListAdapter extends BaseAdapter {

    private Context mContext;
    private List<TalkChat> mTalks;


    public BlockedListAdapter(Context context, List<TalkChat> talks) {
        mContext = context;
        setmTalks(talks);

    }

    @Override
    public int getCount() {
        return getmTalks().size();
    }

    @Override
    public Object getItem(int position) {
        return getmTalks().get(position);
    }

    @Override
    public long getItemId(int position) {
        // The chat's own id serves as the row id, not the position.
        return getmTalks().get(position).getId();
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
    public View getView(final int position, View view, ViewGroup viewGroup) {

        final TalkChat current = (TalkChat) getItem(position);
        ViewHolder holder;


        // A null view means no recycled row is available. The layout is inflated without a parent,
        // and the three child lookups are cached in the holder so later binds skip findViewById.
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.blocked_row, null, false);

            holder = new ViewHolder();
            holder.imgProfile = (ImageView) view.findViewById(R.id.roundedImageView);
            holder.title = (TextView) view.findViewById(R.id.textViewTitulo);
            holder.buttonRemove = (ImageButton) view.findViewById(R.id.buttonRemove);


            view.setTag(holder);

        } else {
            holder = (ViewHolder) view.getTag();
        }



        holder.imgProfile.setTag(position);
        holder.imagePath = current.getImageProfileThumb();
            // An empty thumbnail path loads the default round avatar directly. Otherwise the
            // thumbnail is fitted and cropped round, with the default avatar shown while loading
            // and on error.
            if (!AppUtils.isEmpty(current.getImageProfileThumb())) {
                final String image = current.getImageProfileThumb();
                PicassoBigCache.getInstance().getPicassoBigCache().load(image).fit().transform(RoundImageTransformation.getInstance())
                        .placeholder(R.drawable.default_avatar_round)
                        .error(R.drawable.default_avatar_round)
                        .into(holder.imgProfile,
                                new Callback() {
                                    @Override
                                    public void onSuccess() {

                                    }

                                    @Override
                                    public void onError() {
                                        // On a failed load the URL is evicted from Picasso's
                                        // memory cache, so the next bind requests it again.
                                        PicassoBigCache.getInstance().getPicassoBigCache().invalidate(image);
                                    }
                                });
            } else {
                PicassoBigCache.getInstance().getPicassoBigCache().load(R.drawable.default_avatar_round).fit().into(holder.imgProfile);
            }

            holder.title.setText(current.getNick());



        return view;

    }

    public List<TalkChat> getmTalks() {
        return mTalks;
    }

    public void setmTalks(List<TalkChat> talks) {
        this.mTalks = talks;
    }

    /**
     * Per-row cache of child views, kept as the row view's tag; imagePath holds the thumbnail path
     * last bound.
     */
    public class ViewHolder {
        public TextView title;
        public ImageView imgProfile;
        public String imagePath;
        public ImageButton buttonRemove;
    }

}
