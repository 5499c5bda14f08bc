/*
 * Checks that UPersistent's setters take the value before the key and that the getters read it
 * back by that key, for a boolean and a string, with the defaults returned while nothing is
 * stored.
 */
package com.landaria.ws.utils;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UPersistentTest {

    @Test
    public void valuesSetBeforeTheirKeyAreReadBackByKey() {
        Context ctx = RuntimeEnvironment.getApplication();
        // Nothing is stored yet, so each getter returns the default passed in.
        assertFalse(UPersistent.getBoolean(ctx, "isLogin", false));
        assertNull(UPersistent.getString(ctx, "ml_id", null));

        UPersistent.setBoolean(ctx, true, "isLogin");
        UPersistent.setString(ctx, "abc123", "ml_id");
        assertTrue(UPersistent.getBoolean(ctx, "isLogin", false));
        assertEquals("abc123", UPersistent.getString(ctx, "ml_id", null));
        // The value "abc123" used as a key finds nothing, showing the setter did not store it
        // under its value.
        assertNull(UPersistent.getString(ctx, "abc123", null));

        UPersistent.setBoolean(ctx, false, "isLogin");
        // The default true is passed so this fails unless the stored false is actually read.
        assertFalse(UPersistent.getBoolean(ctx, "isLogin", true));
    }
}
