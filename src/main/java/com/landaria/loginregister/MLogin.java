/*
 * Applies the login rules of the app configuration: it matches URLs against the login, sign-up,
 * success and logout patterns, and records manual logins and logouts. Each state change goes to
 * Observable observers as a Boolean. checkLoginStateIfNotAlreadyChecking asks the remote server
 * root through OkHttp and stores the returned ml_username header. It notifies observers on the
 * main thread only when the logged-in status flips. initialize must run first, so the background
 * callback has a context.
 */
package com.landaria.loginregister;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.landaria.config.entities.AppConfig;
import com.landaria.config.entities.ConfLogin;
import com.landaria.utils.UString;
import com.landaria.utils.UUrl;
import com.landaria.webview.SlideWebviewClient;
import com.landaria.webview.cookies.HCookies;
import com.landaria.ws.utils.UPersistent;

import java.io.IOException;
import java.util.Observable;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The login rules of the configuration; observers get a Boolean (logged in) when the state changes.
 */
public class MLogin extends Observable {

    private static MLogin sInstance;

    private Context mCtx;
    private boolean isChecking = false;

    public static synchronized MLogin instance() {
        if (sInstance == null) {
            sInstance = new MLogin();
        }
        return sInstance;
    }

    public void initialize(Context ctx) {
        // The application context is kept rather than the caller's, so this long-lived singleton
        // holds no activity.
        mCtx = ctx.getApplicationContext();
    }

    public boolean isConnectEnabled() {
        return AppConfig.instance().login.isEnabled;
    }

    public boolean isModalEnabled() {
        return isConnectEnabled() && AppConfig.instance().login.showLoginOnStart;
    }

    public boolean isLoginUrl(String url) {
        ConfLogin conf = AppConfig.instance().login;
        // A URL is a login URL if it matches the login pattern or has the same path and query as
        // the configured login URL.
        return matches(conf.loginPattern, url) || (UString.stringExists(conf.loginUrl) && UUrl.urlsMatchOnPathAndQuery(url, conf.loginUrl));
    }

    public boolean isRegisterUrl(String url) {
        return matches(AppConfig.instance().login.signUpPattern, url);
    }

    public boolean isConnectUrl(String url) {
        return isLoginUrl(url) || isRegisterUrl(url);
    }

    public static boolean isLoginCompleteUrl(String url) {
        return matches(AppConfig.instance().login.loginSuccessPattern, url);
    }

    public boolean isLogoutCompleteUrl(String url) {
        return matches(AppConfig.instance().login.logoutPattern, url);
    }

    /**
     * A null URL or an unset pattern never matches, and matches() requires the whole URL to fit
     * the pattern, not just a part of it.
     */
    private static boolean matches(Pattern pattern, String url) {
        return url != null && pattern != null && pattern.matcher(url).matches();
    }

    public void onLoginStateChanged(Context ctx, boolean isLoggedIn) {
        // Without setChanged, notifyObservers does nothing.
        setChanged();
        notifyObservers(isLoggedIn);
    }

    public void onUserManuallyLoggedIn(Context ctx) {
        UPersistent.setBoolean(ctx, true, "isLogin");
        if (!HUser.instance().isLoggedIn()) {
            // The logged-in state needs a non-empty identifier, so a placeholder is stored when
            // none has been set.
            HUser.instance().setMlPluginIdentifier(ctx, SlideWebviewClient.FAKE_ONE_SIGNAL_USER_ID);
        }
        onLoginStateChanged(ctx, true);
    }

    public void onUserManuallyLoggedOut(Context ctx) {
        UPersistent.setBoolean(ctx, false, "isLogin");
        HUser.instance().setMlPluginIdentifier(ctx, null);
        onLoginStateChanged(ctx, false);
    }

    /**
     * Reads the `ml_username` header of the remote server root; one request at a time.
     */
    public synchronized void checkLoginStateIfNotAlreadyChecking() {
        HttpUrl url = HttpUrl.parse(AppConfig.instance().general.remoteServerRootURL);
        // A request already in flight, or a root URL that cannot be parsed, ends the call at once;
        // both callbacks clear the flag.
        if (isChecking || url == null) {
            return;
        }
        isChecking = true;

        Request request = new Request.Builder().url(url).get()
                .header("User-Agent", " Canvas-Android").build();

        new OkHttpClient.Builder()
                .readTimeout(SlideWebviewClient.LOGIN_DATA_HEADER_REQUEST_TIMEOUT, TimeUnit.SECONDS)
                .connectTimeout(SlideWebviewClient.LOGIN_DATA_HEADER_REQUEST_TIMEOUT, TimeUnit.SECONDS)
                .cookieJar(new HCookies())
                .build().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                isChecking = false;
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) {
                isChecking = false;
                // Only headers are needed, so the body is closed at once; the status and headers
                // stay readable after closing.
                response.close();
                if (!response.isSuccessful()) {
                    return;
                }
                final boolean wasLoggedIn = HUser.instance().isLoggedIn();
                // A missing header becomes "", which setMlPluginIdentifier stores as null, meaning
                // logged out.
                HUser.instance().setMlPluginIdentifier(mCtx, response.header(SlideWebviewClient.HEADER_FIELD_ML_IDENTIFIER, ""));
                final boolean isLoggedIn = HUser.instance().isLoggedIn();
                if (wasLoggedIn != isLoggedIn) {
                    // OkHttp calls back on a background thread, so observers are notified on the
                    // main looper.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            onLoginStateChanged(mCtx, isLoggedIn);
                        }
                    });
                }
            }
        });
    }
}
