package app;

import java.lang.reflect.Field;

/** Tests share one sandbox: each starts the app's singletons anew, as a new process would. */
final class Singletons {
    static void reset(Class<?>... types) throws Exception {
        for (Class<?> type : types) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }
}
