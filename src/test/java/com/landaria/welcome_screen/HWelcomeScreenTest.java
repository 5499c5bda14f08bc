/*
 * Builds MainActivity three times over the same stored state to show that the welcome screen,
 * enabled in the configuration, appears on every start until its confirm button is clicked. A back
 * press on the screen finishes the activity without storing a confirmation. The confirm click
 * hides the screen and grants push consent through the OneSignal stub, whose static consent field
 * the test reads.
 */
package com.landaria.welcome_screen;

import android.view.View;
import android.widget.TextView;

import com.landaria.R;
import com.landaria.TestSupport;
import com.landaria.ui.activities.MainActivity;
import com.onesignal.OneSignal;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Welcome screen (job 13) over MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class HWelcomeScreenTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        // consent is a static field, so it is set to null here to keep a value left by earlier
        // code from satisfying the assertNull below.
        OneSignal.consent = null;
        TestSupport.useConfig("{\"general\":{\"mainPageURL\":\"https://example.com/\",\"welcomeScreenEnabled\":true,"
                + "\"welcomeScreenTitle\":\"Hello\",\"welcomeScreenText\":\"Read this first\"},"
                + "\"tab\":{\"items\":[{\"label\":\"Home\",\"url\":\"https://example.com/\"}]}}");
    }

    private static View welcomeScreen(MainActivity activity) {
        // The screen's root is taken as the confirm button's parent, so this depends on the button
        // sitting directly inside that container.
        return (View) activity.findViewById(R.id.welcome_screen_confirm).getParent();
    }

    @Test
    public void shownOnFirstStartUntilConfirmed() throws Exception {
        // back on the welcome screen leaves the app, it stays due
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, welcomeScreen(first).getVisibility());
        // Back here finishes the activity instead of dismissing the screen, and stores no
        // confirmation.
        first.onBackPressed();
        assertTrue(first.isFinishing());

        // A second start still shows the screen, proving the back press did not count as
        // confirmation.
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        View screen = welcomeScreen(second);
        assertEquals(View.VISIBLE, screen.getVisibility());
        assertEquals("Hello", ((TextView) second.findViewById(R.id.welcome_screen_title)).getText().toString());
        assertEquals("Read this first", ((TextView) second.findViewById(R.id.welcome_screen_text)).getText().toString());
        // the libraries with private data (push) wait for the confirmation
        assertNull(OneSignal.consent);
        second.findViewById(R.id.welcome_screen_confirm).performClick();
        assertEquals(View.GONE, screen.getVisibility());
        assertEquals(Boolean.TRUE, OneSignal.consent);
        assertFalse(second.isFinishing());

        // The third start hides the screen, so the confirmation was stored and not only applied to
        // the second activity.
        MainActivity third = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.GONE, welcomeScreen(third).getVisibility());
    }
}
