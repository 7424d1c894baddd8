/*
 * Creates one Flutter engine and registers a package receiver at app start, then exposes itself
 * through a static instance. Lifecycle callbacks count the started activities to tell when the
 * whole app leaves or returns to the foreground. The last stop records a timestamp in leftAt, and
 * the next first start turns that gap into backTimeMillis. getBackTimeMillis reports the ongoing
 * gap while the app is in the background, or the last finished one otherwise.
 */
package com.android.flutter;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;

import app.ads.manager.ApkManager;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * The application: makes the one Flutter engine when the app starts.
 */
public class FlutterApp extends Application {
    /**
     * Set in onCreate; null until the application object has been created.
     */
    private static FlutterApp instance;
    private FlutterEngine flutterEngine;
    /**
     * Activities between onStart and onStop; 0 means none is visible.
     */
    private int startedActivities;
    /** When the app went to the background, or -1 while it is in front. */
    private long leftAt = -1;
    /**
     * Length of the last finished background stay; 0 until one has ended.
     */
    private long backTimeMillis;

    public static FlutterApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        flutterEngine = new FlutterEngine(this);
        ApkManager.getInstance().registerPackageReceiver(this);
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                // The post-increment tests the count from before this start, so only the first
                // visible activity matters, and leftAt >= 0 skips the launch when the app was
                // never in the background. For example, leaving at 5000 ms and returning at 8000
                // ms gives 3000.
                if (startedActivities++ == 0 && leftAt >= 0) {
                    backTimeMillis = SystemClock.elapsedRealtime() - leftAt;
                    leftAt = -1;
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                if (--startedActivities == 0) {
                    leftAt = SystemClock.elapsedRealtime();
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    /** How long the app has been in the background, or was the last time, in ms. */
    public long getBackTimeMillis() {
        // While in the background, the gap is still growing, so it is measured live;
        // elapsedRealtime keeps counting through deep sleep and clock changes.
        return leftAt >= 0 ? SystemClock.elapsedRealtime() - leftAt : backTimeMillis;
    }

    public Context getContext() {
        return getApplicationContext();
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }
}
