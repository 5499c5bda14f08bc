package com.landaria.caching.checklist;

/**
 * Called synchronously from Checklist.set, on whichever thread made that call.
 */
public interface IChecklistListener {
    /**
     * Every item of the checklist is done.
     */
    void onChecklistCompleted();
}
