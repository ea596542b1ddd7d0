/*
 * Holds the application context in a static field set in onCreate; getContext returns null until
 * Android has created the application.
 */
package com.elsazo.newtopenglishsongs;

import android.app.Application;
import android.content.Context;

/**
 * The application class declared in the manifest. It keeps the application context for the
 * classes that have no Context of their own (NetworkUtil, AudioCacheMap).
 */
public class App extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    static Context getContext() {
        return context;
    }
}
