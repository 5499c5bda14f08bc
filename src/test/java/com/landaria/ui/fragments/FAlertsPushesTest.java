/*
 * Runs the alerts tab of MainActivity under Robolectric against notification rows written straight
 * into a Realm. It checks list order, row fields, paging, taps, the long-tap clear-all flow, back
 * handling and the configured-page alternative. setUp resets TestSupport, opens a Realm handle,
 * opens the tab with no extras and keeps its list view. Each list test then calls store before
 * reading rows by position. store writes the rows in one transaction and waits until the list
 * shows a row, and the minutes it gives each item decide which row it lands in.
 */
package com.landaria.ui.fragments;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.tabs.TabLayout;
import com.landaria.R;
import com.landaria.TestSupport;
import com.landaria.ui.activities.MainActivity;
import com.landaria.ui.activities.PushDetailsActivity;
import com.landaria.ws.entities.notifications.ENotificationItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.text.SimpleDateFormat;
import java.util.Date;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The alerts tab: the stored notifications, or the configured page in their place. */
@RunWith(RobolectricTestRunner.class)
public class FAlertsPushesTest {

    /** Two tabs, the second the alerts one; two tags for everyone, one for logged-in users; login on. */
    static final String CONFIG = "{'login':{'isEnabled':true},'tab':{'items':[{'url':'https://example.com/'},{'tabType':'alerts'%s}]},"
            + "'pushNotifications':{'tags':[{'tag':'news','name':'News','selected':true},{'tag':'offers','name':'Offers'},"
            + "{'tag':'members','name':'Members','loginRequired':true}]}}";

    private MainActivity activity;
    /**
     * Found again after the pager recreates its page, since the view found in setUp is then no
     * longer the one on screen.
     */
    private RecyclerView list;
    private Realm realm;

    /** The main screen with the alerts tab selected, as the user opens it. */
    static MainActivity openAlertsTab(String tabExtras) throws Exception {
        TestSupport.useConfig(String.format(CONFIG, tabExtras));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        ((TabLayout) activity.findViewById(R.id.tab_bar)).getTabAt(1).select();
        // Runs the tasks queued on the main looper, so the tab switch and the work it posts are
        // done before the activity is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        // The test's own handle on the Realm built from the default configuration; store writes
        // through it and the clear-all test counts what is left in it.
        realm = Realm.getInstance(new RealmConfiguration.Builder().build());
        activity = openAlertsTab("");
        list = activity.findViewById(R.id.alerts_pushes_list);
    }

    /** Stores notifications as the writer does: i received at minute i, even ones with a url, count - 1 with an image. */
    private void store(int count) throws Exception {
        realm.beginTransaction();
        for (int i = 1; i <= count; i++)
            realm.insert(new ENotificationItem("T" + i, "D" + i, i % 2 == 0 ? "https://site" + i + ".com/p" : "",
                    i == count - 1 ? "http://127.0.0.1:1/i.png" : null, 60L * i));
        realm.commitTransaction();
        // The result is not checked; the wait only gives the list time to show its first rows
        // before callers read them.
        TestSupport.waitFor(() -> list.getChildCount() > 0, 1000);
    }

    private static String date(long seconds) {
        // Uses the JVM's default time zone; for example, date(3600) is the wall time one hour
        // after the epoch in that zone.
        return new SimpleDateFormat("dd-MM-yyyy HH:mm").format(new Date(seconds * 1000));
    }

    private String text(int row, int id) {
        View view = list.getChildAt(row).findViewById(id);
        // Gives null for a view that is GONE or INVISIBLE, so assertNull on this means the field
        // is hidden in that row.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    @Test
    public void listsNewestFirstAndPagesInOnScroll() throws Exception {
        store(60);
        // Only a first page of 49 of the 60 stored items is in the adapter; the scroll at the end
        // of the test loads the other 11.
        assertEquals(49, list.getAdapter().getItemCount());
        assertEquals("T60", text(0, R.id.list_item_push_title));
        assertEquals("site60.com", text(0, R.id.list_item_push_host));
        // Item 60 was received at 60 × 60 = 3600 seconds.
        assertEquals(date(3600), text(0, R.id.list_item_push_date));
        // the pager lets the page go and takes it back: its new view lists the first page once
        ViewPager pager = activity.findViewById(R.id.alerts_viewpager);
        PagerAdapter pages = pager.getAdapter();
        Object page = pages.instantiateItem(pager, 0);
        pages.destroyItem(pager, 0, page);
        // Each instantiate or destroy is followed by finishUpdate, as ViewPager itself does, so
        // the change is applied before the next step.
        pages.finishUpdate(pager);
        pages.instantiateItem(pager, 0);
        pages.finishUpdate(pager);
        list = activity.findViewById(R.id.alerts_pushes_list);
        assertEquals(49, list.getAdapter().getItemCount());
        // Lets the recreated list lay out its rows before row 1 is read.
        shadowOf(Looper.getMainLooper()).idle();
        // no url: no host; an image: the rich row
        assertEquals("T59", text(1, R.id.list_item_push_title));
        // Row 1 is item 59: its number is odd, so it has no url, and it is count - 1, so it has
        // the image.
        assertNull(text(1, R.id.list_item_push_host));
        assertNotNull(list.getChildAt(1).findViewById(R.id.list_item_push_image));

        // A scroll far past the end reaches the last row, which loads the rest; 60 is every stored
        // item.
        list.scrollBy(0, 100_000);
        assertTrue(TestSupport.waitFor(() -> list.getAdapter().getItemCount() == 60, 1000));
    }

    @Test
    public void tapOpensTheUrlOrTheDetails() throws Exception {
        store(2);
        // store(2) puts item 2, which has a url, in row 0, and item 1 in row 1; item 1 has no url,
        // has the image and has time 60, so this tap takes the details path.
        list.getChildAt(1).performClick();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(PushDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("T1", details.getStringExtra(PushDetailsActivity.BUNDLE_TITLE_STR));
        assertEquals("D1", details.getStringExtra(PushDetailsActivity.BUNDLE_DESCRIPTION_STR));
        assertEquals("http://127.0.0.1:1/i.png", details.getStringExtra(PushDetailsActivity.BUNDLE_IMAGE_URL_STR));
        assertEquals(date(60), details.getStringExtra(PushDetailsActivity.BUNDLE_DATE));

        list.getChildAt(0).performClick();
        WebView linking = activity.findViewById(R.id.tab_content_linking).findViewById(R.id.webview);
        assertEquals("https://site2.com/p", shadowOf(linking).getLastLoadedUrl());
    }

    @Test
    public void longTapThenClearAllConfirmedDeletesAll() throws Exception {
        store(3);
        View overlay = activity.findViewById(R.id.alerts_pushes_overlay);
        View clearAll = activity.findViewById(R.id.alerts_top_tabs_clear_all_dropdown_container);
        TabLayout bar = activity.findViewById(R.id.tab_bar);
        // back hides the overlay, the next back leaves the tab
        list.getChildAt(0).performLongClick();
        activity.onBackPressed();
        assertEquals(View.GONE, clearAll.getVisibility());
        assertEquals(1, bar.getSelectedTabPosition());
        activity.onBackPressed();
        assertEquals(0, bar.getSelectedTabPosition());

        // Returns to the alerts tab to long-tap again, this time going on to clear all.
        bar.getTabAt(1).select();
        list.getChildAt(0).performLongClick();
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals(View.VISIBLE, clearAll.getVisibility());
        clearAll.performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // Runs the work posted by the confirm action, so the Realm, the adapter and the views are
        // updated before they are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, realm.where(ENotificationItem.class).findAll().size());
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.GONE, overlay.getVisibility());
        assertEquals(View.GONE, clearAll.getVisibility());
    }

    @Test
    public void alertsUrlShowsItsPageWhereBackWalksItsHistoryThenLeavesTheTab() throws Exception {
        // Replaces the activity setUp built with one whose alerts tab has a page URL.
        activity = openAlertsTab(",'tabAlertsUrl':'https://example.com/alerts'");
        WebView page = activity.findViewById(R.id.alerts_viewpager).findViewById(R.id.webview);
        assertEquals("https://example.com/alerts", shadowOf(page).getLastLoadedUrl());
        // Two entries give the web view a page to go back to.
        shadowOf(page).pushEntryToHistory("https://example.com/alerts");
        shadowOf(page).pushEntryToHistory("https://example.com/alerts/2");
        TabLayout bar = activity.findViewById(R.id.tab_bar);

        // The first back goes back once in the page's history and keeps the alerts tab selected.
        activity.onBackPressed();
        assertEquals(1, shadowOf(page).getGoBackInvocations());
        assertEquals(1, bar.getSelectedTabPosition());
        activity.onBackPressed();
        assertEquals(0, bar.getSelectedTabPosition());
    }
}
