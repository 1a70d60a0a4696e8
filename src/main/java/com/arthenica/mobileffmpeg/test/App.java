/*
 * Application subclass passing itself to AppInitializer.init at process start, before any activity
 * is created.
 */
package com.arthenica.mobileffmpeg.test;

import android.annotation.SuppressLint;
import android.app.Application;

import app.core.AppInitializer;

@SuppressLint("StaticFieldLeak")
public class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        AppInitializer.init(this);
    }
}
