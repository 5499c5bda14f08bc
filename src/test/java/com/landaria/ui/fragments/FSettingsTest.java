/*
 * Drives the settings page of the alerts tab, opened through FAlertsPushesTest.openAlertsTab. It
 * checks the receive switch and the per-tag switches against FSettings.shouldReceivePushNotifs and
 * against the static pushDisabled, tags and shown fields of com.onesignal.OneSignal. tagRows
 * drains the main looper and waits for the tag list to reach a given size before collecting its
 * switches. Each test therefore rereads the rows through it after every change.
 */
package com.landaria.ui.fragments;

import android.os.Looper;
import android.view.ViewGroup;

import com.landaria.R;
import com.landaria.TestSupport;
import com.landaria.loginregister.MLogin;
import com.landaria.ui.activities.MainActivity;
import com.landaria.ui.customviews.ToggleView;
import com.onesignal.OSNotification;
import com.onesignal.OneSignal;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The settings page of the alerts tab (FAlertsPushesTest.CONFIG's tags). */
@RunWith(RobolectricTestRunner.class)
public class FSettingsTest {

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    /** The tag rows, once the page has loaded its tags. */
    private static List<ToggleView> tagRows(MainActivity activity, int count) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup list = activity.findViewById(R.id.alerts_interests_list);
        // There are two rows when logged out (news and offers) and three once logged in, since
        // members needs a login; the assertion fails if the count isn't reached within the wait.
        assertTrue(TestSupport.waitFor(() -> list.getChildCount() == count, 5000));
        List<ToggleView> rows = new ArrayList<>();
        for (int i = 0; i < count; i++)
            rows.add(list.getChildAt(i).findViewById(R.id.list_item_interests_switch));
        return rows;
    }

    @Test
    public void receiveToggleIsStoredAndApplied() throws Exception {
        MainActivity activity = FAlertsPushesTest.openAlertsTab("");
        assertTrue(tagRows(activity, 2).get(0).isEnabled());
        ToggleView receive = activity.findViewById(R.id.alerts_settings_receive_push_toggle);
        assertTrue(receive.isChecked());
        // Puts a notification on show, so turning receiving off can be seen to clear shown
        // notifications.
        OneSignal.receive(new OSNotification("T", "B", null));

        receive.performClick();
        assertFalse(FSettings.shouldReceivePushNotifs(activity));
        assertTrue(OneSignal.pushDisabled);
        assertTrue(TestSupport.waitFor(OneSignal.shown::isEmpty, 5000));
        // Tag switches are disabled while receiving is off.
        assertFalse(tagRows(activity, 2).get(0).isEnabled());

        // Emptied so that the tags seen next must have been sent again when receiving is turned
        // back on; news is selected in CONFIG, so it is sent as on.
        OneSignal.tags.clear();
        receive.performClick();
        assertTrue(FSettings.shouldReceivePushNotifs(activity));
        assertFalse(OneSignal.pushDisabled);
        assertTrue(TestSupport.waitFor(() -> "on".equals(OneSignal.tags.get("news")), 5000));
        assertTrue(tagRows(activity, 2).get(0).isEnabled());
    }

    @Test
    public void tagToggleIsSentAndKeptAndLoginTagsShowOnlyWhenLoggedIn() throws Exception {
        // logged out: the members tag is hidden
        MainActivity activity = FAlertsPushesTest.openAlertsTab("");
        List<ToggleView> rows = tagRows(activity, 2);
        assertEquals("Offers", rows.get(1).getText().toString());
        // Offers is not selected in CONFIG, so it starts unchecked.
        assertFalse(rows.get(1).isChecked());
        rows.get(1).performClick();
        assertEquals("on", OneSignal.tags.get("offers"));

        // a login while the page is shown (as the login modal's success URL makes it) shows it at once
        OneSignal.tags.clear();
        MLogin.instance().onUserManuallyLoggedIn(activity);
        rows = tagRows(activity, 3);
        assertTrue(rows.get(1).isChecked());
        assertEquals("Members", rows.get(2).getText().toString());
        assertTrue(TestSupport.waitFor(() -> "on".equals(OneSignal.tags.get("offers")), 5000));
        MLogin.instance().onUserManuallyLoggedOut(activity);
        // After logout, tagRows asserts the list is back to two rows.
        tagRows(activity, 2);
    }
}
