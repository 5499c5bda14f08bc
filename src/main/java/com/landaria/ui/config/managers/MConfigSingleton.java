/*
 * Concrete MConfigSingletonBase subclass whose constructor just passes the context to the base.
 */
package com.landaria.ui.config.managers;

import android.content.Context;

import com.landaria.config.managers.MConfigSingletonBase;

public class MConfigSingleton extends MConfigSingletonBase {

    public MConfigSingleton(final Context context) {
        super(context);
    }
}
