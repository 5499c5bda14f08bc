package com.landaria.loginregister;

import android.content.Context;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Remembers the last known login state of its owner and tells the listener only when it really
 * changed.
 */
public class HLoginState {

    /**
     * Weak keys: a handler referenced nowhere else drops out, so this set does not keep it alive.
     */
    private static final Set<HLoginState> sHandlers = Collections.newSetFromMap(new WeakHashMap<HLoginState, Boolean>());

    private boolean mLastKnownState;

    public HLoginState(boolean initialState) {
        mLastKnownState = initialState;
        sHandlers.add(this);
    }

    /**
     * The state is known everywhere (e.g. from the start's header request): no handler reports it as a change.
     */
    public static void setLastKnownStateOfLogin(boolean isLoggedIn) {
        // Only stores the state; no listener is called.
        for (HLoginState handler : sHandlers) {
            handler.mLastKnownState = isLoggedIn;
        }
    }

    /**
     * ctx is unused. The new state is stored before the listener runs, so a nested call with the
     * same state does nothing.
     */
    public void handleStateChangeIfNecessary(Context ctx, boolean isLoggedIn, ILoginStateChanged listener) {
        if (isLoggedIn != mLastKnownState) {
            mLastKnownState = isLoggedIn;
            listener.onLoginStateChanged(isLoggedIn);
        }
    }

    public void handleStateChangeWithHUserIfNecessary(Context ctx, ILoginStateChanged listener) {
        handleStateChangeIfNecessary(ctx, HUser.instance().isLoggedIn(), listener);
    }
}
