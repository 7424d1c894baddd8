package app;

import androidx.core.content.FileProvider;

import com.anythink.core.api.ATSDK;

import java.lang.reflect.Field;
import java.util.Map;

/** Tests share one sandbox: each starts the app's singletons anew, as a new process would. The
 * app registers ApkManager's receiver before a test starts, so ApkManager is reset, not renewed. */
final class Singletons {
    /**
     * Each type must declare a static field named "instance", or getDeclaredField throws.
     */
    static void reset(Class<?>... types) throws Exception {
        for (Class<?> type : types) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // The ad SDK's init holds for the process.
        Field sdkInitialized = ATSDK.class.getDeclaredField("initialized");
        sdkInitialized.setAccessible(true);
        sdkInitialized.set(null, false);
        // FileProvider keeps each authority's roots, and every test has its own files dir.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }
}
