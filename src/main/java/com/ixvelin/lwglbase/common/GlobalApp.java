package com.ixvelin.lwglbase.common;

import android.app.Application;
import android.content.Context;

/**
 * The application; utilities that outlive an activity (sounds, toasts) use its context.
 */
public class GlobalApp extends Application {
    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }

    public static Context getAppContext() {
        return appContext;
    }
}
