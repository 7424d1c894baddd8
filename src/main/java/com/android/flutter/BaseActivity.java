/*
 * Attaches the app's native plugins to the shared Flutter engine each time the launcher activity
 * is created.
 */
package com.android.flutter;

import android.app.Activity;
import android.os.Bundle;

import app.advert.AdvertPlugin;
import app.plugin.AlipayPlugin;
import app.plugin.BytePlugin;
import app.plugin.ChannelPlugin;
import app.plugin.ImeiPlugin;
import app.plugin.MeiqiaPlugin;
import app.plugin.TaskPlugin;
import app.plugin.WebViewPlugin;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * The launcher activity: registers every plugin on the app's engine.
 */
public class BaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The engine is created in FlutterApp.onCreate, which runs before any activity, so it is
        // set by now.
        FlutterEngine engine = FlutterApp.getInstance().getFlutterEngine();
        new ChannelPlugin().attachToEngine(engine);
        new ImeiPlugin().attachToEngine(engine);
        // The Alipay and Meiqia plugins and the advert views also receive this activity; the other
        // plugins need only the engine.
        new AlipayPlugin().attachToEngine(this, engine);
        new MeiqiaPlugin().attachToEngine(this, engine);
        new WebViewPlugin().registerWebView(engine);
        // AdvertPlugin and TaskPlugin are shared instances from getInstance, while the other
        // plugins are new objects on each onCreate.
        AdvertPlugin.getInstance().registerPlatformViews(this, engine);
        TaskPlugin.getInstance().attachToEngine(engine);
        new BytePlugin().attachToEngine(engine);
    }
}
