/*
 * Drives one start of the app under Robolectric. start sends the launch intent, polls the launcher
 * until it starts the main or link screen, and builds that screen from the same intent. It then
 * dumps the screen's views and draws them to a bitmap. runLooper is the clock step of both waits:
 * it advances the main looper in simulated time and sleeps in real time so background threads can
 * post their results. print walks the view tree, and safeName adds resource ids where they
 * resolve.
 */
package com.landaria;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.landaria.ui.activities.LauncherActivity;
import com.landaria.ui.activities.LinkActivity;
import com.landaria.ui.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Robolectric is the app's host here. Not part of `mvn -B test`; run it with
 * `mvn -B test -Dtest=StartApp [-Dconfig.url=http://127.0.0.1:PORT/config.json]`.
 * Launches LauncherActivity as the system would, waits in real time until it hands over to the main
 * or single page screen, starts that screen, prints its visible views and saves
 * target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN);
        String configUrl = System.getProperty("config.url");
        // An empty property counts as absent, so the launcher then gets no configuration URL
        // extra.
        if (configUrl != null && !configUrl.isEmpty()) {
            launch.putExtra("Remote_Configuration_URL", configUrl);
        }
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class, launch).setup().get();
        Intent next = null;
        // Each round takes at least 50 ms of real time. The loop ends as soon as a matching
        // hand-over is seen or 30 s have passed.
        for (long end = System.currentTimeMillis() + 30_000; next == null && System.currentTimeMillis() < end; ) {
            runLooper();
            // Peeking leaves the started intent in the shadow's queue. Only an intent for
            // MainActivity or LinkActivity counts as a hand-over.
            Intent started = shadowOf(launcher).peekNextStartedActivity();
            if (started != null && started.getComponent() != null
                    && (started.getComponent().getClassName().equals(MainActivity.class.getName())
                    || started.getComponent().getClassName().equals(LinkActivity.class.getName()))) {
                next = started;
            }
        }
        if (next == null) {
            System.out.println("The launcher did not hand over; it shows:");
            // Dumps what the launcher shows before failing, so the output tells where the start
            // stopped.
            print(launcher.getWindow().getDecorView(), "  ");
            throw new AssertionError("no hand-over from LauncherActivity");
        }
        // asSubclass throws ClassCastException if the named class is not an Activity.
        Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(screen, next).setup().get();
        // Runs the looper for a fixed 5 s with no exit condition, giving the screen time to load
        // before it is dumped.
        for (long end = System.currentTimeMillis() + 5_000; System.currentTimeMillis() < end; ) {
            runLooper();
        }
        System.out.println("Started " + activity.getClass().getName() + "; visible views:");
        View root = activity.getWindow().getDecorView();
        print(root, "  ");
        // createBitmap rejects a zero width or height, so a root that was never laid out still
        // yields a 1 by 1 image.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // The quality argument has no effect for PNG, which is lossless. The relative path
            // resolves against the working directory.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    private static void runLooper() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        Thread.sleep(50);
    }

    private static void print(View view, String indent) {
        // A view that is not VISIBLE is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only positive ids are looked up; View.NO_ID is -1.
        String id = view.getId() > 0 ? safeName(view) : "";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }

    private static String safeName(View view) {
        try {
            // getResourceEntryName throws Resources.NotFoundException for an id with no resource
            // entry; the view is then printed without a name.
            return " #" + view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return "";
        }
    }
}
