// Stand-in for the OneSignal Android SDK (com.onesignal), not the real library: it keeps the state and
// tags the app gives it, and a test plays the push server through receive() and open().
package com.onesignal;

import android.app.Notification;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class OneSignal {
    public interface OSNotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenedResult result);
    }

    public interface OSRemoteNotificationReceivedHandler {
        void remoteNotificationReceived(Context context, OSNotificationReceivedEvent notificationReceivedEvent);
    }

    public interface ChangeTagsUpdateHandler {
        void onSuccess(JSONObject tags);
    }

    /** Meta-data key in the app's manifest naming its OSRemoteNotificationReceivedHandler. */
    public static final String EXTENSION_KEY = "com.onesignal.NotificationServiceExtension";

    // State kept for tests to read back
    public static Context context;
    public static String appId;
    public static Boolean consent;
    public static boolean pushDisabled;
    public static boolean prompted;
    public static String externalUserId;
    public static String email;
    public static OSNotificationOpenedHandler openedHandler;
    public static final Map<String, String> tags = new ConcurrentHashMap<>();
    /** Notifications shown in the status bar, removed by clearOneSignalNotifications(). */
    public static final List<Notification> shown = new ArrayList<>();

    /** A new app (another application context) starts with fresh state, as a new process would. */
    public static synchronized void initWithContext(Context ctx) {
        Context app = ctx.getApplicationContext();
        if (app != context) {
            appId = externalUserId = email = null;
            consent = null;
            pushDisabled = prompted = false;
            openedHandler = null;
            tags.clear();
            shown.clear();
        }
        context = app;
    }

    public static void setAppId(String id) {
        appId = id;
    }

    public static void setNotificationOpenedHandler(OSNotificationOpenedHandler handler) {
        openedHandler = handler;
    }

    public static void promptForPushNotifications() {
        prompted = true;
    }

    public static void provideUserConsent(boolean granted) {
        consent = granted;
    }

    public static void disablePush(boolean disable) {
        pushDisabled = disable;
    }

    /** An empty value deletes the tag. */
    public static void sendTag(String key, String value) {
        if (value == null || value.isEmpty())
            tags.remove(key);
        else
            tags.put(key, value);
    }

    public static void sendTags(JSONObject keyValues) {
        for (Iterator<String> it = keyValues.keys(); it.hasNext(); ) {
            String key = it.next();
            sendTag(key, keyValues.optString(key));
        }
    }

    public static void deleteTags(JSONArray keys, ChangeTagsUpdateHandler handler) {
        for (int i = 0; i < keys.length(); i++)
            tags.remove(keys.optString(i));
        if (handler != null)
            handler.onSuccess(new JSONObject(tags));
    }

    public static void setExternalUserId(String id) {
        externalUserId = id;
    }

    public static void removeExternalUserId() {
        externalUserId = null;
    }

    public static void setEmail(String address) {
        email = address;
    }

    public static void logoutEmail() {
        email = null;
    }

    public static void clearOneSignalNotifications() {
        synchronized (shown) {
            shown.clear();
        }
    }

    // ---- the push server's side, for tests ----

    /**
     * Delivers a notification as the SDK does: the extension named in the manifest meta-data gets it,
     * and what it completes is shown. Nothing arrives while push is disabled.
     */
    public static OSNotificationReceivedEvent receive(OSNotification notification) throws Exception {
        if (pushDisabled)
            return null;
        OSNotificationReceivedEvent event = new OSNotificationReceivedEvent(notification);
        String extension = context.getPackageManager()
                .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.getString(EXTENSION_KEY);
        if (extension != null)
            ((OSRemoteNotificationReceivedHandler) Class.forName(extension).getDeclaredConstructor().newInstance()).remoteNotificationReceived(context, event);
        else
            event.complete(notification);
        return event;
    }

    /** The user taps a notification: the opened handler gets it. */
    public static void open(OSNotification notification) {
        openedHandler.notificationOpened(new OSNotificationOpenedResult(notification));
    }

    static Notification show(OSNotification notification) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "onesignal")
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(notification.getTitle())
                .setContentText(notification.getBody())
                .setAutoCancel(true);
        if (notification.extender != null)
            builder = notification.extender.extend(builder);
        Notification shownNotification = builder.build();
        synchronized (shown) {
            shown.add(shownNotification);
        }
        return shownNotification;
    }
}
