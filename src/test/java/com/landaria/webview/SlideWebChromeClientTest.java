/*
 * Tests file inputs and fullscreen video for a tab's web view by calling its WebChromeClient
 * directly, as the web engine would. setUp builds MainActivity with two tabs and takes the first
 * tab's web view and the client that Robolectric's shadow reports for it. A file pick goes through
 * choose, then pick, which delivers the activity result and returns what the page's callback
 * received. engine installs a web view provider through reflection so that result can be parsed,
 * and tearDown removes it after every test.
 */
package com.landaria.webview;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.landaria.R;
import com.landaria.TestSupport;
import com.landaria.ui.activities.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * File inputs and fullscreen video of a tab's web view, the engine played by calling the app's
 * SlideWebChromeClient on the web view MainActivity built.
 */
@RunWith(RobolectricTestRunner.class)
public class SlideWebChromeClientTest {
    private MainActivity activity;
    private WebView view;
    private WebChromeClient chrome;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        TestSupport.useConfig("{general:{mainPageURL:'https://example.com/'},tab:{items:["
                + "{label:'Home',url:'https://example.com/'},{label:'News',url:'https://example.com/news'}]}}");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        view = activity.getTab(0).getView().findViewById(R.id.webview);
        // The client MainActivity set on the tab's web view, as recorded by the shadow.
        chrome = shadowOf(view).getWebChromeClient();
    }

    /** The page's file input: the chooser opens; the activity result answers the input. */
    private Uri[] pick(int resultCode, Intent data) {
        List<Uri[]> answers = new ArrayList<>();
        // The answers list catches every call the page's callback gets.
        Intent chooser = choose(answers::add, ".pdf");
        // The .pdf extension reaches the picker as the application/pdf MIME type on the intent the
        // chooser wraps.
        assertEquals("application/pdf", chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getType());
        shadowOf(activity).receiveResult(chooser, resultCode, data);
        // The callback must be answered exactly once per pick.
        assertEquals(1, answers.size());
        return answers.get(0);
    }

    /** The page's file input accepting the given types: the chooser it opens. */
    private Intent choose(ValueCallback<Uri[]> input, String accept) {
        // True means the client took the request, so it must later answer the callback.
        assertTrue(chrome.onShowFileChooser(view, input, new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{accept}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            // With no createIntent, the picker intent checked by the callers comes from the
            // client.
            public Intent createIntent() { return null; }
        }));
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    @After
    public void tearDown() throws Exception {
        // Clears the provider so no later test sees it.
        engine(false);
    }

    /** Plays the engine's part in FileChooserParams.parseResult: Robolectric has no web view provider. */
    private static void engine(boolean on) throws Exception {
        Field field = Class.forName("android.webkit.WebViewFactory").getDeclaredField("sProviderInstance");
        field.setAccessible(true);
        Class<?> statics = Class.forName("android.webkit.WebViewFactoryProvider$Statics");
        Class<?> provider = Class.forName("android.webkit.WebViewFactoryProvider");
        Object parse = Proxy.newProxyInstance(statics.getClassLoader(), new Class<?>[]{statics},
                (p, m, args) -> (int) args[0] == Activity.RESULT_OK && args[1] != null ? new Uri[]{((Intent) args[1]).getData()} : null);
        // Every provider method returns the Statics proxy; passing false puts null back in the
        // static field.
        field.set(null, on ? Proxy.newProxyInstance(provider.getClassLoader(), new Class<?>[]{provider}, (p, m, args) -> parse) : null);
    }

    @Test
    public void fileInputGetsThePickedFileOrNullWhenCancelled() throws Exception {
        engine(true);
        Uri file = Uri.parse("content://media/external/file/7");
        // A picked file comes back as a one-element array holding its URI.
        assertArrayEquals(new Uri[]{file}, pick(Activity.RESULT_OK, new Intent().setData(file)));
        assertNull(pick(Activity.RESULT_CANCELED, null));
        // no file came back and no camera was offered
        assertNull(pick(Activity.RESULT_OK, null));
    }

    @Test
    public void fileInputOfSeveralTypesFiltersThePickerToThem() {
        // The comma-separated accept value arrives as a two-element EXTRA_MIME_TYPES array.
        Intent documents = choose(answers -> { }, "text/plain,application/pdf").getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{"text/plain", "application/pdf"}, documents.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
    }

    @Test
    public void fullscreenVideoHidesTabBarAndBackLeavesIt() {
        View tabBar = activity.findViewById(R.id.tab_bar);
        View container = activity.getTab(0).getView().findViewById(R.id.fullscreen);
        View video = new View(activity);
        // An array, so the lambda below can record that the hide callback ran.
        boolean[] hidden = {false};

        chrome.onShowCustomView(video, () -> hidden[0] = true);
        assertEquals(View.GONE, tabBar.getVisibility());
        assertEquals(View.VISIBLE, container.getVisibility());
        assertEquals(container, video.getParent());

        // Back leaves fullscreen first: the callback runs, the tab bar returns, the video is
        // removed, and the activity stays open.
        activity.onBackPressed();
        assertTrue(hidden[0]);
        assertEquals(View.VISIBLE, tabBar.getVisibility());
        assertEquals(View.GONE, container.getVisibility());
        assertNull(video.getParent());
        assertFalse(activity.isFinishing());
    }
}
