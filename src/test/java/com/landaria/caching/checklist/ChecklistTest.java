/*
 * Walks one Checklist through two completion rounds. Each keyed set returns the overall progress,
 * which is the least among all items. The listener, counted in completed, fires when every item
 * has reached a done state.
 */
package com.landaria.caching.checklist;

import org.junit.Test;

import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.*;

public class ChecklistTest {

    @Test
    public void progressIsTheLeastAdvancedItemAndCompletionIsToldOnce() {
        Checklist checklist = new Checklist();
        AtomicInteger completed = new AtomicInteger();
        checklist.setListener(completed::incrementAndGet);
        checklist.set("https://example.com/");
        checklist.set("https://example.com/icon.png");
        // Each added key gives a new item; contains matches the exact string.
        assertEquals(2, checklist.getCount());
        assertTrue(checklist.contains("https://example.com/icon.png"));
        assertFalse(checklist.contains("https://example.com/news"));

        // The icon item is still at zero, so the page's 60 does not show yet.
        assertEquals(0, checklist.set("https://example.com/", TChecklistState.PROCESSING, 60));
        // a failed icon counts as done, so it never holds the splash back
        assertEquals(60, checklist.set("https://example.com/icon.png", TChecklistState.DONE_FAIL, 0));
        assertEquals(0, completed.get());
        assertEquals(100, checklist.set("https://example.com/", TChecklistState.PROCESSING, 100));
        // Progress 100 alone does not complete; the listener fires only when the page's state
        // turns DONE_SUCCESS.
        assertEquals(100, checklist.set("https://example.com/", TChecklistState.DONE_SUCCESS, 100));
        assertEquals(1, completed.get());

        // a new item waits again and completes anew
        checklist.set("Preloading");
        // The new Preloading item starts at zero, which pulls overall progress back down from 100.
        assertEquals(0, checklist.set("https://example.com/", TChecklistState.PROCESSING, 100));
        assertEquals(100, checklist.set("Preloading", TChecklistState.DONE_SUCCESS, 100));
        assertEquals(2, completed.get());
    }
}
