package com.landaria.caching.checklist;

/**
 * State of a Checklist item: PROCESSING while it loads, then done either way.
 */
public enum TChecklistState {
    /**
     * Both DONE states count as progress 100. PROCESSING uses the progress passed in.
     */
    PROCESSING, DONE_SUCCESS, DONE_FAIL
}
