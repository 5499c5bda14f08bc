/*
 * Checks that the push-details screen puts the title, description and date extras of its starting
 * intent into its three text views, and that it requests the image URL it is given. A local
 * MockWebServer serves the image, so the request path can be read back once the activity is set
 * up.
 */
package com.landaria.ui.activities;

import android.content.Intent;
import android.widget.TextView;

import com.landaria.R;
import com.landaria.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import java.net.InetAddress;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PushDetailsActivityTest {

    @Test
    public void showsTheNotificationAndLoadsItsImage() throws Exception {
        TestSupport.reset();
        TestSupport.useConfig("{}");
        try (MockWebServer server = new MockWebServer()) {
            // One empty response with the default 200 status is queued to answer the image
            // request.
            server.enqueue(new MockResponse());
            // Port 0 lets the system pick a free port on the loopback address, and server.url then
            // builds the image URL with that port.
            server.start(InetAddress.getByName("127.0.0.1"), 0);
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), PushDetailsActivity.class)
                    .putExtra(PushDetailsActivity.BUNDLE_TITLE_STR, "Title")
                    .putExtra(PushDetailsActivity.BUNDLE_DESCRIPTION_STR, "Body")
                    .putExtra(PushDetailsActivity.BUNDLE_DATE, "01-02-2024 10:30")
                    .putExtra(PushDetailsActivity.BUNDLE_IMAGE_URL_STR, server.url("/i.png").toString());
            PushDetailsActivity activity = Robolectric.buildActivity(PushDetailsActivity.class, intent).setup().get();
            assertEquals("Title", ((TextView) activity.findViewById(R.id.a_push_details_title)).getText().toString());
            assertEquals("Body", ((TextView) activity.findViewById(R.id.a_push_details_description)).getText().toString());
            assertEquals("01-02-2024 10:30", ((TextView) activity.findViewById(R.id.a_push_details_date)).getText().toString());
            // takeRequest waits at most five seconds and gives null if nothing came, which ends
            // the test with an error on this line.
            assertEquals("/i.png", server.takeRequest(5, TimeUnit.SECONDS).getPath());
        }
    }
}
