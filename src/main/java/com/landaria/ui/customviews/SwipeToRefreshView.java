package com.landaria.ui.customviews;

import android.content.Context;
import android.util.AttributeSet;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * Pull to refresh whose "can the content scroll up" answer comes from a callback, as the web view
 * inside is not its direct scrolling child.
 */
public class SwipeToRefreshView extends SwipeRefreshLayout {

    private CanChildScrollUpCallback mCanChildScrollUpCallback;

    public interface CanChildScrollUpCallback {
        boolean canSwipeRefreshChildScrollUp();
    }

    public SwipeToRefreshView(Context context) {
        super(context);
    }

    public SwipeToRefreshView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCanChildScrollUpCallback(CanChildScrollUpCallback callback) {
        mCanChildScrollUpCallback = callback;
    }

    @Override
    public boolean canChildScrollUp() {
        if (mCanChildScrollUpCallback != null)
            return mCanChildScrollUpCallback.canSwipeRefreshChildScrollUp();
        return super.canChildScrollUp();
    }
}
