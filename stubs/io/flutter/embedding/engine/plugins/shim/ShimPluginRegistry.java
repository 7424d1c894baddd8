// Stand-in for the Flutter embedding's ShimPluginRegistry.
package io.flutter.embedding.engine.plugins.shim;

import io.flutter.embedding.engine.FlutterEngine;

public class ShimPluginRegistry {
    private final FlutterEngine engine;

    public ShimPluginRegistry(FlutterEngine engine) {
        this.engine = engine;
    }

    /** True when that name is already taken on the engine by a view factory. */
    public boolean hasPlugin(String pluginKey) {
        // Flutter's answers from the keys given to registrarFor; this stub checks only view
        // factories.
        return engine.getPlatformViewsController().getRegistry().getFactory(pluginKey) != null;
    }
}
