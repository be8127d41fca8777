/*
 * Feeds a grid of search results. getView reuses each cell's views through a ViewHolder kept in
 * the view tag and fills the photo, nickname, age, gender icon and a presence dot from one Search
 * entry. The grid's owner calls setItemHeight as the cell size changes; the adapter then rebuilds
 * the shared photo layout params and redraws every cell. Photos load through the shared Picasso
 * cache, with a default avatar as placeholder and fallback.
 */
package com.pelnono.chat.app.widget.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelnono.chat.app.MyApplication;
import com.pelnono.chat.app.R;
import com.pelnono.chat.app.entity.firebase.Search;
import com.pelnono.chat.app.util.AppUtils;
import com.pelnono.chat.app.util.PicassoBigCache;
import com.squareup.picasso.Callback;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ResultSearchAdapter extends BaseAdapter {

    private List<Search> searchList;
    private RelativeLayout.LayoutParams mImageViewLayoutParams;
    private LayoutInflater mInflater;
    private int mItemHeight = 0;
    private int mNumColumns = 0;

    public ResultSearchAdapter(List<Search> searchList) {
        setSearchList(searchList);
        mInflater = (LayoutInflater) MyApplication.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mImageViewLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public int getCount() {
        return getSearchList().size();
    }

    public void setNumColumns(int numColumns) {
        mNumColumns = numColumns;
    }

    public int getNumColumns() {
        return mNumColumns;
    }

    /**
     * Returns early on an unchanged height so repeated calls don't force a full redraw; otherwise
     * each cell's photo gets the new fixed height on its next getView.
     */
    public void setItemHeight(int height) {
        if (height == mItemHeight) {
            return;
        }
        mItemHeight = height;
        mImageViewLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                mItemHeight);
        notifyDataSetChanged();
    }

    @Override
    public Object getItem(int i) {
        return getSearchList().get(i);
    }

    /**
     * The position doubles as the id.
     */
    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        final ViewHolder holder;
        if (view == null) {
            view = mInflater.inflate(R.layout.result_search_item, null);

            holder = new ViewHolder();
            holder.imgProfile = (ImageView) view.findViewById(R.id.cover);
            holder.titulo = (TextView) view.findViewById(R.id.title);
            holder.onlineOffline = view.findViewById(R.id.onlineOffline);
            holder.valueSexo = (ImageView) view.findViewById(R.id.imageViewGender);
            holder.age = (TextView) view.findViewById(R.id.txtAge);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // Applied on every bind, since a recycled cell may still hold the params from before the
        // last height change.
        holder.imgProfile.setLayoutParams(mImageViewLayoutParams);


        // Check the height matches our calculated column width
        if (holder.imgProfile.getLayoutParams().height != mItemHeight) {
            holder.imgProfile.setLayoutParams(mImageViewLayoutParams);

        }

        final  Search c = getSearchList().get(position);

        if (!AppUtils.isEmpty(c.imgThumb)) {
            PicassoBigCache.getInstance().getPicassoBigCache().load(c.imgThumb)
                    .placeholder(R.drawable.default_avatar)
                    .error(R.drawable.default_avatar)
                    .into(holder.imgProfile, new Callback() {
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onError() {
                            //caso erro ao fazer o load invalida a imagem no cache
                            PicassoBigCache.getInstance().getPicassoBigCache().invalidate(c.imgThumb);

                        }
                    });
        } else {

            // Even with no thumbnail the default avatar goes through Picasso, which replaces any
            // request still attached to the recycled view.
            PicassoBigCache.getInstance().getPicassoBigCache().load(R.drawable.default_avatar).into(holder.imgProfile);
        }



        // Only "H", in any letter case, gives the male icon; every other value shows the female
        // one.
        if(c.gender.equalsIgnoreCase("H")){
            holder.valueSexo.setImageDrawable(ContextCompat.getDrawable(MyApplication.getAppContext(), R.drawable.male));
        }else {
            holder.valueSexo.setImageDrawable(ContextCompat.getDrawable(MyApplication.getAppContext(), R.drawable.female));
        }

        holder.age.setText(" - " + c.age);


        if (c.online) {
            holder.onlineOffline.setBackgroundResource(R.drawable.circle_online);
        } else {

            // Offline users are split by lastUpdate as epoch milliseconds: older than five minutes
            // shows circle_offline, otherwise the plain circle. Example: at 12:00 a lastUpdate of
            // 11:57 is not before 11:55, so the plain circle shows.
            Date hora = new Date(c.lastUpdate);
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.MINUTE, -5);
            if (hora.before(cal.getTime())) {
                holder.onlineOffline.setBackgroundResource(R.drawable.circle_offline);
            } else {
                holder.onlineOffline.setBackgroundResource(R.drawable.circle);
            }

        }

        holder.titulo.setText(c.nick);

        return view;
    }

    public List<Search> getSearchList() {
        return searchList;
    }

    public void setSearchList(List<Search> searchList) {
        this.searchList = searchList;
    }

    /**
     * Holds the found views in the cell's tag so getView skips findViewById on recycled cells.
     */
    public class ViewHolder {
        public ImageView imgProfile;
        public TextView titulo;
        public View onlineOffline;
        public ImageView valueSexo;
        public TextView age;
    }

}
