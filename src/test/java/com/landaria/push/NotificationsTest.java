/*
 * The delivery test feeds one notification through OneSignal.receive. It then checks the
 * notification shown (its color, timeout and colored title and text) and the ENotificationItem
 * stored in Realm. The opening tests go through open(), which follows the system's path from an
 * opened notification to the launcher and on to MainActivity. They then check which tab content
 * the screen shows.
 */
package com.landaria.push;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.webkit.WebView;

import com.landaria.R;
import com.landaria.TestSupport;
import com.landaria.ui.activities.LauncherActivity;
import com.landaria.ui.activities.MainActivity;
import com.landaria.ws.entities.notifications.ENotificationItem;
import com.onesignal.OSNotification;
import com.onesignal.OneSignal;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** A notification delivered (NotificationServiceExtension) and opened (NotificationOpenedHandler). */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    private static int color(CharSequence text) {
        // Reads the color of the first ForegroundColorSpan over the whole text. It fails with an
        // exception if the text is not Spanned or has no such span.
        return ((Spanned) text).getSpans(0, text.length(), ForegroundColorSpan.class)[0].getForegroundColor();
    }

    @Test
    public void deliveredIsRestyledAndStored() throws Exception {
        // Taken in whole seconds, truncated, to match the stored timestamp's unit. The check below
        // then accepts any second from this one up to the moment after storing.
        long before = System.currentTimeMillis() / 1000;
        Notification shown = OneSignal.receive(new OSNotification("Title", "Body", new JSONObject()
                .put("url", "https://example.com/story").put("largeIcon", "https://example.com/i.png"))).shownNotification;
        assertEquals(0xFF00FF00, shown.color);
        assertEquals(30000, shown.getTimeoutAfter());
        assertEquals(0xFFFF0000, color(shown.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals(0xFF0000FF, color(shown.extras.getCharSequence(Notification.EXTRA_TEXT)));

        // Reads the first stored item. TestSupport.reset emptied the default Realm, so this is the
        // one just received.
        ENotificationItem item = Realm.getInstance(new RealmConfiguration.Builder().build())
                .where(ENotificationItem.class).findAll().get(0);
        // One joined string checks the title, description, URL and large icon in a single
        // assertion.
        assertEquals("Title Body https://example.com/story https://example.com/i.png",
                item.getTitle() + " " + item.getDescription() + " " + item.getUrl() + " " + item.getLargeIcon());
        assertTrue(item.getTimeStampReceived() >= before && item.getTimeStampReceived() <= System.currentTimeMillis() / 1000);
    }

    /** The app starts as the system starts it (shipped configuration); a second hand-over is a new intent (singleTask). */
    private static MainActivity open(JSONObject data) throws Exception {
        OneSignal.open(new OSNotification("T", "B", data));
        // Opening starts the launcher through the application context, so the intent is taken from
        // the application's shadow.
        Intent launch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), launch.getComponent().getClassName());
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class, launch).setup().get();
        // The launcher finishes once it has handed over, so waiting for that makes sure its starts
        // are queued.
        assertTrue(TestSupport.waitFor(launcher::isFinishing, 5000));
        Intent main = shadowOf(launcher).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, main).setup();
        // Any further intents the launcher started reach the running screen through newIntent
        // rather than as a second instance.
        for (Intent next; (next = shadowOf(launcher).getNextStartedActivity()) != null; )
            controller.newIntent(next);
        return controller.get();
    }

    @Test
    public void openedWithAUrlOpensThatPage() throws Exception {
        MainActivity activity = open(new JSONObject().put("url", "https://example.com/story"));
        // The URL from the notification data loads in the WebView of the linking tab content.
        WebView linking = activity.findViewById(R.id.tab_content_linking).findViewById(R.id.webview);
        assertEquals("https://example.com/story", shadowOf(linking).getLastLoadedUrl());
    }

    @Test
    public void openedWithoutAUrlOpensTheAlertsTab() throws Exception {
        // The data has no url, so the screen switches to the alerts content and hides the first
        // tab's content.
        MainActivity activity = open(new JSONObject().put("id", "7"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tab_content_alerts).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.tab_content_first).getVisibility());
    }
}
