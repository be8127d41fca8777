/*
 * Supplies a list of TalkChat rows to a RecyclerView through TalkChatHolder and keeps a
 * multi-selection set keyed by each talk's id narrowed to int. Selection changes go through
 * toggleSelection or clearSelections, which notify the view so that rows redraw their mark. The
 * holder reads the same set and list back through getSelectedIds and getTalks.
 */
package com.br.tallania.widget.adapter;

import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.br.tallania.MainActivity;
import com.br.tallania.R;
import com.br.tallania.entity.TalkChat;
import com.google.firebase.crash.FirebaseCrash;

import java.util.List;

public class TalksAdapter extends RecyclerView.Adapter<TalkChatHolder> {
    /**
     * Only selected ids are stored, because deselecting deletes the key. As a result, size()
     * equals the selection count.
     */
    private SparseBooleanArray mSelectedItemsIds;
    private List<TalkChat> talks;
    private MainActivity activity;

    public TalksAdapter(MainActivity activity, List<TalkChat> talks) {
        this.setTalks(talks);
        mSelectedItemsIds = new SparseBooleanArray();
        this.activity = activity;
    }

    public MainActivity getActivity() {
        return activity;
    }

    /**
     * Flips selection for the talk at pos and rebinds just that row. For example, if id 42 is
     * absent, it is put as true, and toggling again deletes it.
     */
    public void toggleSelection(int pos) {
        TalkChat chat = talks.get(pos);
        int id = new Long(chat.getId()).intValue();
        if (mSelectedItemsIds.get(id, false)) {
            mSelectedItemsIds.delete(id);
        } else {
            mSelectedItemsIds.put(id, true);
        }

        notifyItemChanged(pos);
    }

    public SparseBooleanArray getSelectedIds() {
        return mSelectedItemsIds;
    }

    /**
     * Every row may have been marked, so the whole list is rebound.
     */
    public void clearSelections() {
        mSelectedItemsIds.clear();
        notifyDataSetChanged();
    }

    /**
     * A linear search on the full long id, holding the list object's lock during the scan. It
     * returns null when no talk matches.
     */
    public TalkChat getItemById(long id) {
        synchronized (talks) {
            for (TalkChat chat : talks) {
                if (chat.getId() == id) {
                    return chat;
                }
            }
        }
        return null;
    }

    public int getSelectedItemCount() {
        return mSelectedItemsIds.size();
    }

    @Override
    public TalkChatHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.conversa_row, parent, false);
        TalkChatHolder pvh = new TalkChatHolder(v, this);
        return pvh;
    }

    @Override
    public void onBindViewHolder(TalkChatHolder viewHolder, int position) {
        // Any exception thrown while binding is reported and then swallowed, so one bad row does
        // not stop the list.
        try {
            TalkChat talk = talks.get(position);
            viewHolder.bindMessage(talk);
            // selection is keyed by talk id, not by list position
            viewHolder.itemView.setActivated(mSelectedItemsIds.get(new Long(talk.getId()).intValue(), false));
        } catch (Exception e) {
            FirebaseCrash.report(e);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The value is constant, so every row shares one layout and one holder pool.
        return 1;
    }

    @Override
    public long getItemId(int position) {
        return getTalks().get(position).getId();
    }

    @Override
    public int getItemCount() {
        return talks.size();
    }

    public List<TalkChat> getTalks() {
        return talks;
    }

    /**
     * Replaces the list reference without notifying, so callers must trigger a refresh afterwards.
     */
    public void setTalks(List<TalkChat> talks) {
        this.talks = talks;
    }
}
