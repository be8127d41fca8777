/*
 * Fills a grid with one cell per Search entry: avatar, nickname, age, gender icon and presence
 * dot. The host sets the cell height through setItemHeight, which rebuilds the shared image layout
 * params and rebinds the grid, while the column count is only stored. Cells are recycled through a
 * ViewHolder kept in the view's tag. Avatars load through a shared Picasso instance with a default
 * placeholder, and a failed load evicts that URL from its cache.
 */
package com.br.tallania.widget.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.br.tallania.MyApplication;
import com.br.tallania.R;
import com.br.tallania.entity.Search;
import com.br.tallania.util.AppUtils;
import com.br.tallania.util.PicassoBigCache;
import com.squareup.picasso.Callback;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ResultSearchAdapter extends BaseAdapter {

    private List<Search> searchList;
    /**
     * Stays 0 until setItemHeight is called; until then the image params match the parent in both
     * directions.
     */
    private int mItemHeight = 0;
    private int mNumColumns = 0;
    private LayoutInflater mInflater;
    private RelativeLayout.LayoutParams mImageViewLayoutParams;

    public ResultSearchAdapter(List<Search> searchList) {
        setSearchList(searchList);
        mInflater = (LayoutInflater) MyApplication.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mImageViewLayoutParams = new RelativeLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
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

    public void setItemHeight(int height) {
        // Repeating the same height returns early and skips a full rebind of the grid.
        if (height == mItemHeight) {
            return;
        }
        mItemHeight = height;
        mImageViewLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,mItemHeight);
        notifyDataSetChanged();
    }

    @Override
    public Object getItem(int position) {
        return getSearchList().get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids follow rows, not entries, when the list changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewHolder holder;

        if (convertView == null) {
            // Inflated with no parent, so the root layout params from the XML are not applied.
            v = mInflater.inflate(R.layout.result_search_item, null);
            holder = new ViewHolder();
            holder.imgProfile = (ImageView) v.findViewById(R.id.cover);
            holder.titulo = (TextView) v.findViewById(R.id.title);
            holder.onlineOffline = v.findViewById(R.id.onlineOffline);
            holder.valueSexo = (ImageView) v.findViewById(R.id.imageViewGender);
            holder.age = (TextView) v.findViewById(R.id.txtAge);
            v.setTag(holder);
        } else {
            holder = (ViewHolder)v.getTag();
        }

        holder.imgProfile.setLayoutParams(mImageViewLayoutParams);
        if (holder.imgProfile.getLayoutParams().height != mItemHeight) {
            holder.imgProfile.setLayoutParams(mImageViewLayoutParams);
        }

        final Search c = getSearchList().get(position);

        if(!AppUtils.isEmpty(c.img)){
            PicassoBigCache.getInstance().getPicassoBigCache().load(c.img).placeholder( R.drawable.default_avatar).error(R.drawable.default_avatar).into(holder.imgProfile, new Callback() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onError() {
                    // Removes the failed URL from Picasso's cache so a later bind does not reuse a
                    // cached copy for it.
                    PicassoBigCache.getInstance().getPicassoBigCache().invalidate(c.img);
                }
            });
        }
        else{
            PicassoBigCache.getInstance().getPicassoBigCache().load(R.drawable.default_avatar).into(holder.imgProfile);
        }

        // Gender "H" in any case gets the male icon; every other value gets the female icon.
        if(c.gender .equalsIgnoreCase("H"))
            holder.valueSexo.setImageDrawable(ContextCompat.getDrawable(MyApplication.getAppContext(), R.drawable.male));
        else
            holder.valueSexo.setImageDrawable(ContextCompat.getDrawable(MyApplication.getAppContext(), R.drawable.female));

        holder.age.setText(" - "+c.age);

        if(c.online)
            holder.onlineOffline.setBackgroundResource(R.drawable.circle_online);
        else{
            // lastPresence is read as epoch milliseconds. An offline user seen within the last
            // five minutes gets the plain circle and anyone seen earlier gets the offline circle;
            // for example, a presence 3 minutes ago is not before now minus 5 minutes, so it shows
            // the plain circle.
            Date hora = new Date(c.lastPresence);
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.MINUTE, -5);
            if(hora.before(cal.getTime()))
                holder.onlineOffline.setBackgroundResource(R.drawable.circle_offline);
            else
                holder.onlineOffline.setBackgroundResource(R.drawable.circle);
        }
        holder.titulo.setText(c.nick);

        return v;
    }

    /**
     * Caches the cell's child views in the tag so recycled cells skip findViewById.
     */
    public class ViewHolder {
        public ImageView imgProfile;
        public TextView titulo;
        public View onlineOffline;
        public ImageView valueSexo;
        public TextView age;
    }

    public List<Search> getSearchList() {
        return searchList;
    }

    public void setSearchList(List<Search> searchList) {
        this.searchList = searchList;
    }
}
