/*
 * Callback that receives an error code string together with the Throwable behind it.
 */
package app.api;

public interface ErrorCallback {
    void onError(String errorCode, Throwable throwable);
}
