package com.android.flutter;

import android.app.Application;
import android.content.Context;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * The application: makes the one Flutter engine when the app starts.
 */
public class FlutterApp extends Application {
    private static FlutterApp instance;
    private FlutterEngine flutterEngine;

    public static FlutterApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        flutterEngine = new FlutterEngine(this);
    }

    public Context getContext() {
        return getApplicationContext();
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }
}
