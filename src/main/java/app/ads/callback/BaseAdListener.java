package app.ads.callback;

/**
 * What every ad reports: an error (code, message, the ad's slot info) and its show.
 */
public interface BaseAdListener {
    void onError(int code, String msg, String adInfo);

    void onShow();
}
