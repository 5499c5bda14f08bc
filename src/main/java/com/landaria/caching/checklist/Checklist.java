package com.landaria.caching.checklist;

import java.util.HashMap;

/**
 * The things (pages, icons) to wait for by key, each with its progress (0..100). An item is done
 * at DONE_SUCCESS, DONE_FAIL or progress 100. The overall progress is that of the least advanced
 * item, so it reaches 100 only when all are done; the listener is then told once.
 */
public class Checklist {

    private final HashMap<String, Integer> mProgress = new HashMap<>();
    private IChecklistListener mListener;
    private boolean mCompleted = false;

    public void setListener(IChecklistListener listener) {
        mListener = listener;
    }

    /**
     * Adds the key at progress 0 (back to it when already there).
     */
    public void set(String key) {
        mProgress.put(key, 0);
        // Reopens completion, so the listener fires again once this item is done too.
        mCompleted = false;
    }

    /**
     * Sets the key's state and progress (adding the key when missing).
     *
     * @return the overall progress
     */
    public int set(String key, TChecklistState state, int progress) {
        boolean done = state == TChecklistState.DONE_SUCCESS || state == TChecklistState.DONE_FAIL;
        // Progress is clamped, so 150 becomes 100 and -5 becomes 0. A PROCESSING item at 100 also
        // counts as done.
        mProgress.put(key, done ? 100 : Math.max(0, Math.min(100, progress)));

        // The overall value is the minimum of all items. Items at 100, 40 and 70 give 40.
        int overall = 100;
        for (int itemProgress : mProgress.values())
            overall = Math.min(overall, itemProgress);

        // The listener fires only once per completion. Only set(key) clears mCompleted, so moving
        // an item back below 100 brings no second call.
        if (overall == 100 && !mCompleted) {
            mCompleted = true;
            if (mListener != null)
                mListener.onChecklistCompleted();
        }
        return overall;
    }

    public boolean contains(String key) {
        return mProgress.containsKey(key);
    }

    public int getCount() {
        return mProgress.size();
    }
}
