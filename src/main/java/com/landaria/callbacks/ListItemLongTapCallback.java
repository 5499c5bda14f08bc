package com.landaria.callbacks;

import android.view.View;

/**
 * A long click listener that hands a list row's item and position on; the listener's answer tells
 * whether the long tap was consumed.
 */
public class ListItemLongTapCallback<T> implements View.OnLongClickListener {

    public interface OnListItemLongTapListener<T> {
        boolean onListItemLongTapped(View view, T item, int position);
    }

    private final OnListItemLongTapListener<T> mListener;
    private final T mItem;
    private final int mPosition;

    /**
     * Item and position are fixed when the callback is made, so a recycled row needs a new
     * instance.
     */
    public ListItemLongTapCallback(OnListItemLongTapListener<T> listener, T item, int position) {
        mListener = listener;
        mItem = item;
        mPosition = position;
    }

    @Override
    public boolean onLongClick(View v) {
        // Returning true consumes the long tap, so no ordinary click follows it.
        return mListener.onListItemLongTapped(v, mItem, mPosition);
    }
}
