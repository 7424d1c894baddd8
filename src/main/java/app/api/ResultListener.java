/*
 * Listener given a Result whose only field is a final, nullable string. The annotation documents
 * that onResult may be called from any thread.
 */
package app.api;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface  ResultListener {
    @AnyThread
    void onResult(@NonNull Result result);

     final class Result {
        @Nullable
        public final String value;

        public Result(@Nullable String value) {
            this.value = value;
        }
    }
}
