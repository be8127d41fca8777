/*
 * Requests more grid data through the OnScroll callback when the grid's last visible position
 * reaches the final item. Two flags gate this: loading flips on each callback at the end, and
 * isRefreshing blocks load() until notifyMorePages or setRefreshing(false) clears it.
 */
package com.br.tallania.widget;

import android.widget.AbsListView;
import android.widget.GridView;

public class EndlessGridViewScrollListener implements AbsListView.OnScrollListener {
    private OnScroll task;
    private GridView gridView;

    // Sets the current state to loading when the list is loaded
    private boolean loading = true;
    private boolean isRefreshing;

    public interface OnScroll{
        void load();
    }

    public EndlessGridViewScrollListener(GridView gridView, OnScroll task) {
        this.task = task;
        this.gridView = gridView;
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int newState) {

    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount){
        // If I'm at the end of the grid
        if (gridView.getLastVisiblePosition() + 1 == totalItemCount && !loading) {
            loading = true;
            if (!isRefreshing) {
                // Set before load() so that the scroll callbacks that keep arriving while at the
                // end do not ask for the same page again.
                isRefreshing = true;
                task.load();
            }
        } else {
            loading = false;
        }
    }

    public void notifyMorePages() {
        isRefreshing = false;
    }

    public void setRefreshing(boolean isRefreshing) {
        this.isRefreshing = isRefreshing;
    }
}
