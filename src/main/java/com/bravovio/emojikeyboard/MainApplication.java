/*
 * Gives PreferenceUtils the application context at start, before any activity can read or write
 * preferences.
 */
package com.bravovio.emojikeyboard;

import android.app.Application;

import com.bravovio.util.PreferenceUtils;

/**
 * The app's start: hands the app's context to PreferenceUtils once.
 */
public class MainApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        PreferenceUtils.init(this);
    }
}
