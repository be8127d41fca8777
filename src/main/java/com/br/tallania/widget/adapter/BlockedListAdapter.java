package com.br.tallania.widget.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.br.tallania.R;
import com.br.tallania.entity.TalkChat;
import com.br.tallania.util.AppUtils;
import com.br.tallania.util.PicassoBigCache;
import com.br.tallania.util.RoundImageTransformation;
import com.squareup.picasso.Callback;

import java.util.List;

/**
 * <p>
 * {@link BaseAdapter} implementation for the blocked list
 * </p>
 *
 */
public class BlockedListAdapter extends BaseAdapter {

    /**
     * <p>
     * Variable holding the talks shown in the list
     * </p>
     *
     */
    private List<TalkChat> mTalks;

    /**
     * <p>
     * Parent context
     * </p>
     *
     */
    private Context mContext;

    /**
     * <p>
     * Constructor
     * </p>
     *
     * @param context
     *            Parent context
     * @param talks
     *            The talks to show
     */
    public BlockedListAdapter(Context context, List<TalkChat> talks) {
        mContext = context;
        // Must not be null: getCount and getItem read it directly.
        setmTalks(talks);
    }

    /*
     * (non-Javadoc)
     * @see android.widget.Adapter#getCount()
     */
    @Override
    public int
    getCount() {
        return getmTalks().size();
    }

    /*
     * (non-Javadoc)
     * @see android.widget.Adapter#getItem(int)
     */
    @Override
    public Object getItem(int position) {
        return getmTalks().get(position);
    }

    /*
     * (non-Javadoc)
     * @see android.widget.Adapter#getView(int, android.view.View,
     * android.view.ViewGroup)
     */
    @Override
    public View getView(int position, View viewRow, ViewGroup parent) {
        // Getting the current item of interest
        final TalkChat talk = ((TalkChat) getItem(position));

        // Holder pattern
        ViewHolder holder = null;

        // Checking if there is a view yet
        if (viewRow == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            viewRow = inflater.inflate(R.layout.blocked_row, null, false);

            // Creating the view holder instance
            holder = new ViewHolder();

            // Defining its properties
            holder.imgProfile = (ImageView) viewRow.findViewById(R.id.roundedImageView);
            holder.title = (TextView) viewRow.findViewById(R.id.textViewTitulo);
            holder.buttonRemove = (ImageButton) viewRow.findViewById(R.id.buttonRemove);

            // Storing the holder
            viewRow.setTag(holder);
        }
        // view exists
        else {
            holder = (ViewHolder) viewRow.getTag();
        }

        // Records which row this recycled ImageView is now showing.
        holder.imgProfile.setTag(position);
        holder.imagePath = talk.getImageProfileThumb();
        if(!AppUtils.isEmpty(talk.getImageProfileThumb())){
            final String image = talk.getImageProfileThumb();
            // Picasso cancels any earlier request bound to this ImageView, so a recycled row does
            // not get the previous talk's avatar. fit() waits until the view has been measured.
            PicassoBigCache.getInstance().getPicassoBigCache().load(image)
                    .fit()
                    .transform(RoundImageTransformation.getInstance()).placeholder(R.drawable.default_avatar_round)
                    .error(R.drawable.default_avatar_round)
                    .into(holder.imgProfile, new Callback() {
                        @Override
                        public void onSuccess() {
                        }

                        @Override
                        public void onError() {
                            // Drops the cached entry for this path so the next bind fetches it
                            // again instead of reusing a bad copy.
                            PicassoBigCache.getInstance().getPicassoBigCache().invalidate(image);
                        }
                    });
        } else {
            // The default avatar also goes through Picasso so that a pending load for this
            // recycled view is replaced rather than finishing later.
            PicassoBigCache.getInstance().getPicassoBigCache().load(R.drawable.default_avatar_round)
                    .fit().into(holder.imgProfile);
        }

        holder.title.setText(talk.getNick());

        // Returning the drawn view
        return viewRow;
    }

    @Override
    public int getItemViewType(int position) {
        return 1;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    /*
     * (non-Javadoc)
     * @see android.widget.Adapter#getItemId(int)
     */
    @Override
    public long
    getItemId(int position) {
        // Row ids come from TalkChat ids, so duplicate talk ids give duplicate row ids.
        return getmTalks().get(position).getId();
    }

    /**
     * <p>
     * Get the value of {@link #mTalks}
     * </p>
     *
     * @return The {@link #mTalks}
     */
    public List<TalkChat> getmTalks() {
        return mTalks;
    }

    /**
     * <p>
     * Set the value of {@link #mTalks}
     * </p>
     *
     * @param talks
     *            The {@link #mTalks} to set
     */
    public void setmTalks(List<TalkChat> talks) {
        // Only swaps the reference; callers must call notifyDataSetChanged themselves.
        this.mTalks = talks;
    }

    /**
     * <p>
     * Holder pattern class
     * </p>
     *
     */
    public class ViewHolder {
        public ImageView imgProfile;
        public TextView title;
        public String imagePath;
        public ImageButton buttonRemove;
    }
}
