/*
 * Initialises xUtils and the shared preference store once at process start, before any screen
 * sends a request or reads a saved value.
 */
package com.evlatro.fun.hymi.base;

import android.app.Application;

import com.evlatro.fun.hymi.utils.SharedPreferencesUtils;

import org.xutils.x;

public class BaseApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        x.Ext.init(this);
        SharedPreferencesUtils.init(this);
    }
}
