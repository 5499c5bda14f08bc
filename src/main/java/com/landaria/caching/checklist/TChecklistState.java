package com.landaria.caching.checklist;

/**
 * State of a Checklist item: WAITING until it starts, PROCESSING while it loads, then done either
 * way.
 */
public enum TChecklistState {
    WAITING, PROCESSING, DONE_SUCCESS, DONE_FAIL
}
