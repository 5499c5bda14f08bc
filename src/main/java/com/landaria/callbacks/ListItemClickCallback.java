/*
 * Ties one item and its position to a click listener, so one shared listener learns which row was
 * tapped; create one per bound row.
 */
package com.landaria.callbacks;

import android.view.View;

/**
 * A click listener that hands a list row's item and position on.
 */
public class ListItemClickCallback<T> implements View.OnClickListener {

    public interface OnListItemClickListener<T> {
        boolean onListItemClicked(View view, T item, int position);
    }

    private final OnListItemClickListener<T> mListener;
    private final T mItem;
    private final int mPosition;

    public ListItemClickCallback(OnListItemClickListener<T> listener, T item, int position) {
        mListener = listener;
        mItem = item;
        mPosition = position;
    }

    @Override
    public void onClick(View v) {
        // onClick returns nothing, so the listener's boolean result is dropped.
        mListener.onListItemClicked(v, mItem, mPosition);
    }
}
