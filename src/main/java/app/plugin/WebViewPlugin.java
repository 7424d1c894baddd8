/*
 * Registers a platform-view factory under "web.plugin" so Dart can embed a GameWebView. Each
 * created view wraps one GameWebView and, when the creation params are a non-empty map, binds it
 * to a JavaScript channel named by "jsChannelName". Registration is skipped when the shim registry
 * reports a plugin with that name.
 */
package app.plugin;

import android.content.Context;
import android.view.View;

import com.android.natives.view.GameWebView;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.shim.ShimPluginRegistry;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.util.Map;

public class WebViewPlugin {
    private static final String CHANNEL_NAME = "web.plugin";

    public void registerWebView(FlutterEngine flutterEngine) {
        final ShimPluginRegistry shimPluginRegistry = new ShimPluginRegistry(flutterEngine);
        if (shimPluginRegistry.hasPlugin(CHANNEL_NAME)) {
            return;
        }

        // The factory is registered under the same string used as the view type on the Dart side.
        flutterEngine.getPlatformViewsController().getRegistry()
                .registerViewFactory(CHANNEL_NAME, new WebViewFactory(flutterEngine.getDartExecutor().getBinaryMessenger()));
    }

    public class WebViewHolder implements PlatformView {
        private final GameWebView webView;

        /**
         * channelId is the platform view id passed to create.
         */
        public WebViewHolder(Context context, int channelId, Map<String, Object> params) {
            webView = new GameWebView(context);

            if (params != null) {
                // A non-empty map without "jsChannelName" still binds, passing a null name.
                if (params.size() > 0) {
                    webView.bindChannel((String) params.get("jsChannelName"), channelId, CHANNEL_NAME);
                }
            }
        }

        @Override
        public View getView() {
            return webView;
        }

        @Override
        public void dispose() {
            // Called when Flutter discards the view, so the web view is destroyed together with
            // it.
            webView.destroy();
        }
    }

    public class WebViewFactory extends PlatformViewFactory {
        public WebViewFactory(BinaryMessenger messenger) {
            // StandardMessageCodec decodes the creation arguments, so a map sent from Dart arrives
            // here as a Map.
            super(StandardMessageCodec.INSTANCE);
        }

        @Override
        public PlatformView create(Context context, int viewId, Object args) {
            // Arguments that are not a Map become null, so no channel is bound for that view.
            return new WebViewHolder(context, viewId, args instanceof Map ? (Map) args : null);
        }
    }
}
