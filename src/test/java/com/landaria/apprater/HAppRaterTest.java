/*
 * Each test serves the configuration from a local MockWebServer, whose appRatingLaunches value is
 * read from the launches field on every request. The test then repeats full launches through
 * launch(), which loads that configuration via the launcher and builds the MainActivity it starts.
 * dialog() and press() inspect and act on the latest shown AlertDialog. setUp starts each test
 * from TestSupport.reset.
 */
package com.landaria.apprater;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.landaria.TestSupport;
import com.landaria.ui.activities.LauncherActivity;
import com.landaria.ui.activities.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetAddress;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * App rating (job 14): the launcher counts launches, the main screen asks when due.
 */
@RunWith(RobolectricTestRunner.class)
public class HAppRaterTest {

    private final MockWebServer server = new MockWebServer();
    /**
     * Volatile because the dispatcher reads it on the server's thread while the tests set it on
     * the test thread.
     */
    private volatile int launches;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // The body is built per request, so it carries whatever launches holds at the
                // moment of that launch.
                return new MockResponse().setBody("{\"general\":{\"mainPageURL\":\"https://example.com/\",\"appRatingLaunches\":"
                        + launches + "},\"tab\":{\"items\":[{\"label\":\"Home\",\"url\":\"https://example.com/\"}]}}");
            }
        });
        // Port 0 lets the system pick a free port; launch reads it back through getPort.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /** A launch as the system makes it: the launcher loads the configuration and opens the main screen. */
    private MainActivity launch() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.putExtra("Remote_Configuration_URL", "http://127.0.0.1:" + server.getPort() + "/config.json");
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class, intent).setup().get();
        // Waits up to 10 s for the launcher to start something. It then takes that intent off the
        // queue, so the next launch sees only its own.
        assertTrue(TestSupport.waitFor(() -> shadowOf(launcher).peekNextStartedActivity() != null, 10000));
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    private static void press(int button) {
        dialog().getButton(button).performClick();
        // Idling runs the work the click posted, such as the dialog's dismissal and any activity
        // start.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog dialog() {
        // Yields null both when no AlertDialog was made and when the latest one has been
        // dismissed.
        return ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                ? (AlertDialog) ShadowDialog.getLatestDialog() : null;
    }

    @Test
    public void dialogWhenDueAndDecliningStopsIt() throws Exception {
        // With a threshold of 2, the first launch does not ask and the second does. After the
        // negative button, a third launch stays silent.
        launches = 2;
        launch();
        assertNull(dialog());
        launch();
        assertNotNull(dialog());
        press(DialogInterface.BUTTON_NEGATIVE);
        assertNull(dialog());
        launch();
        assertNull(dialog());
    }

    @Test
    public void ratingOpensTheStorePage() throws Exception {
        // With a threshold of 1, the very first launch asks. The positive button opens this
        // package's store page as a market: URI.
        launches = 1;
        MainActivity main = launch();
        press(DialogInterface.BUTTON_POSITIVE);
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=" + main.getPackageName()), store.getData());
    }
}
