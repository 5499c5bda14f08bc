/*
 * Checks how library start-up and HPush drive the OneSignal class. The first test loads a
 * configuration through MConfigSingletonBase from a local server, then checks consent, push state
 * and the tags sent after initLibraries. The second stores a selected login-only tag in Realm,
 * logs in through the ML plugin identifier and starts HPush, then logs out and clears. Tags are
 * sent in the background, so both tests poll with TestSupport.waitFor.
 */
package com.landaria.helpers;

import android.app.Application;

import com.landaria.TestSupport;
import com.landaria.config.entities.AppConfig;
import com.landaria.config.entities.ConfTagItem;
import com.landaria.config.managers.MConfigSingletonBase;
import com.landaria.loginregister.HUser;
import com.landaria.push.NotificationOpenedHandler;
import com.landaria.ui.activities.LauncherActivity;
import com.landaria.ws.entities.notifications.ENotificationItem;
import com.onesignal.OSNotification;
import com.onesignal.OneSignal;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import java.net.InetAddress;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class HPushTest {

    /**
     * Single-quoted JSON: news starts selected, offers has no selection and members needs a login.
     */
    private static final String CONFIG = "{'general':{'configurationSelectionURL':'http://127.0.0.1/s','configurationId':'c7'},"
            + "'pushNotifications':{'tags':[{'tag':'news','selected':true},{'tag':'offers'},{'tag':'members','loginRequired':true}]}}";

    private final Application app = RuntimeEnvironment.getApplication();
    private Realm realm;

    @Before
    public void setUp() {
        TestSupport.reset();
        // Opens the default Realm configuration, the same one TestSupport.reset deletes before
        // each test.
        realm = Realm.getInstance(new RealmConfiguration.Builder().build());
    }

    @Test
    public void startSetsUpOneSignalAndSendsTheLoggedOutAndConfigurationTags() throws Exception {
        // App.onCreate
        assertEquals("YOUR_ONESIGNAL_APP_ID", OneSignal.appId);
        assertTrue(OneSignal.openedHandler instanceof NotificationOpenedHandler);

        // the launcher's load keeps a copy of the configuration, which HPush reads back
        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(new MockResponse().setBody(CONFIG));
            server.start(InetAddress.getByName("127.0.0.1"), 0);
            // The override makes the configuration load fetch from the local server.
            LauncherActivity.appetizeRemoteUrlOverride = server.url("/config.json").toString();
            AtomicBoolean loaded = new AtomicBoolean();
            // The callback marks the load finished whether or not it reported an error.
            new MConfigSingletonBase(app).load((error, selectionUrl) -> loaded.set(true));
            assertTrue(TestSupport.waitFor(loaded::get, 5000));
        }
        OneSignal.receive(new OSNotification("T", "B", null));

        HLibrariesWithPrivateData.initLibraries(app);
        assertEquals(Boolean.TRUE, OneSignal.consent);
        assertFalse(OneSignal.pushDisabled);
        assertTrue(TestSupport.waitFor(() -> OneSignal.tags.containsKey("news"), 5000));
        // TreeMap orders the keys for a stable string. offers is off because it is unselected, and
        // members is not sent at all while nobody is logged in.
        assertEquals("{configuration=c7, news=on, offers=off}", new TreeMap<>(OneSignal.tags).toString());
        // The notification received before the libraries started left no stored item.
        assertEquals(0, realm.where(ENotificationItem.class).findAll().size());
    }

    @Test
    public void loginStateDecidesTheAuthorizeAndLoggedInTags() throws Exception {
        TestSupport.useConfig(CONFIG);
        // the user turned the members tag on earlier
        ConfTagItem members = AppConfig.instance().pushNotifications.tags.get(2);
        // Saves the members tag as selected in Realm, as an earlier choice by the user would have.
        members.mapToRealm();
        members.setSelected(true);
        realm.beginTransaction();
        realm.insertOrUpdate(members);
        realm.commitTransaction();

        // A non-null identifier makes the user logged in, which lets the login-only tag and the
        // username tag be sent.
        HUser.instance().setMlPluginIdentifier(app, "42");
        HPush.init(app);
        assertTrue(TestSupport.waitFor(() -> "on".equals(OneSignal.tags.get("members")) && OneSignal.tags.containsKey("news"), 5000));
        assertEquals(HUser.instance().getOneSignalUserIdentifierFromPref(app), OneSignal.tags.get("username"));
        OneSignal.receive(new OSNotification("T", "B", null));

        // Logs out first, so that clear with true drops the username tag and turns push off.
        HUser.instance().setMlPluginIdentifier(app, null);
        HPush.clear(app, true);
        assertTrue(OneSignal.pushDisabled);
        assertNull(OneSignal.tags.get("username"));
        // shown notifications go once the logged-in tags are sent off
        assertTrue(TestSupport.waitFor(OneSignal.shown::isEmpty, 5000));
        // Once logged out, the login-only tag goes back to off.
        assertEquals("off", OneSignal.tags.get("members"));
    }
}
