/*
 * Static facade over one shared AppLogApi object. Most static methods pass their arguments
 * unchanged to the instance field and return its result. The field is built once, when the class
 * loads, by createDefaultApi. Only initLogger and initWithActivity add logic of their own: they
 * share the initialized flag under a lock on AppLog.class, so only the first call to either one
 * reaches the instance, and they fill in a blank database name first. Interface members with no
 * static counterpart are reached through getApi, and calling createDefaultApi again yields a
 * separate instance.
 */
package app.api;

import android.accounts.Account;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bytedance.applog.Level;

import app.applog.api.callback.TrackCallback;
import app.applog.api.interceptor.Interceptor;
import app.applog.api.security.Security;
import app.applog.core.AppLogInstance;
import app.applog.core.Checker;
import app.applog.core.NetClient;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * AppLog 对 {@link AppLogApi} 的封装类
 *
 */
public final class AppLog {

    /**
     * Built during class initialization, so the first use of any AppLog member creates it. Being
     * final, every forwarder and getApi see the same object for the life of the process.
     */
    public static final AppLogApi instance = createDefaultApi();
    /**
     * Written inside the AppLog.class lock by the two init methods. Volatile, so a read in another
     * thread without the lock still sees the latest write. It is set before the instance
     * initializes, so it stays true even if that initialization throws, and a retry through either
     * init method is rejected.
     */
    public static volatile boolean initialized = false;

    /**
     * Returns a new AppLogInstance on every call. Only the first one, stored in instance, is what
     * the static methods use, so objects from later calls are independent and must be called
     * directly.
     */
    public static AppLogApi createDefaultApi() {
        return new AppLogInstance();
    }

    /**
     * 默认启动方法
     *
     * @param context Context
     * @param config  AppConfig
     */
    public static void initLogger(@NonNull Context context, @NonNull AppConfig config) {
        // Locking on the class makes the check and the set below one atomic step, so two threads
        // entering initLogger or initWithActivity at once cannot both pass the check.
        synchronized (AppLog.class) {
            // Checker.reportIfTrue receives the flag and a message. When it returns true, this
            // method returns without touching config or the instance, so a repeated init call does
            // nothing beyond that report.
            if (Checker.reportIfTrue(initialized, "Default AppLog is initialized, please create another instance by `AppLog.newInstance()`.")) {
                return;
            }
            // Raised before delegating, so the shared flag already blocks initWithActivity as well
            // as initLogger from this point on.
            initialized = true;
            // TextUtils.isEmpty is true for both null and "", so either case gets "applog_stats".
            // The default is written into the caller's own config object before the instance sees
            // it.
            if (TextUtils.isEmpty(config.getDbName())) {
                config.setDbName("applog_stats");
            }
            // Runs while the lock is still held, so any other thread entering either init method
            // waits until the instance's initialization returns.
            instance.initLogger(context, config);
        }
    }

    /**
     * Applies the same guard and database-name default as initLogger and shares the same flag, so
     * once either method has run the other is rejected. The activity argument is not checked here
     * and is passed through as given.
     */
    public static void initWithActivity(@NonNull Context context, @NonNull AppConfig config, Activity activity) {
        synchronized (AppLog.class) {
            if (Checker.reportIfTrue(initialized, "Default AppLog is initialized, please create another instance by `new AppLogInstance()`.")) {
                return;
            }
            initialized = true;
            if (TextUtils.isEmpty(config.getDbName())) {
                config.setDbName("applog_stats");
            }
            instance.initWithActivity(context, config, activity);
        }
    }

    public static String getUuid() {
        return instance.getUuid();
    }

    public static void requestPermission(Activity activity, int requestCode) {
        instance.requestPermission(activity, requestCode);
    }

    public static boolean isRunning() {
        return instance.isRunning();
    }

    /**
     * The four reflection exceptions declared by the interface method propagate unchanged, so
     * callers of the facade must catch or declare them.
     */
    public static void handleDeepLink(Uri uri) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        instance.handleDeepLink(uri);
    }

    public static void start() {
        instance.start();
    }

    public static String getCachedId() {
        return instance.getCachedId();
    }

    public static void setAutoTrackEnabled(boolean enabled) {
        instance.setAutoTrackEnabled(enabled);
    }

    /**
     * Deprecated both here and on the interface. It only forwards, as do the other deprecated
     * static methods.
     */
    @Deprecated
    public static void trackDelayedEvent(String appId, String event, String category, long delay, long timestamp) {
        instance.trackDelayedEvent(appId, event, category, delay, timestamp);
    }

    @Deprecated
    public static void sendLegacyEvent(@NonNull String name, @Nullable Bundle params, @Nullable String category, @Nullable String label, @NonNull String extra) {
        instance.sendLegacyEvent(name, params, category, label, extra);
    }

    @Deprecated
    public static void sendLegacyEventJson(@NonNull String name, @Nullable JSONObject object, @Nullable String category, @Nullable String label, @NonNull String extra) {
        instance.sendLegacyEventJson(name, object, category, label, extra);
    }

    /**
     * Not marked deprecated here although the interface method it calls is, so callers get no
     * deprecation warning through the facade.
     */
    public static void trackDelayed(@NonNull String category, @NonNull String action, String label, long delay, long timestamp, JSONObject extra) {
        instance.trackDelayed(category, action, label, delay, timestamp, extra);
    }

    public static void trackEventWithPriority(@NonNull String name, @Nullable JSONObject params, int severity) {
        instance.trackEventWithPriority(name, params, severity);
    }

    public static void setInterceptor(Interceptor interceptor) {
        instance.setInterceptor(interceptor);
    }

    public static void trackBundleWithLevel(@NonNull String name, @Nullable Bundle params, int level) {
        instance.trackBundleWithLevel(name, params, level);
    }

    public static void onEventV3(@NonNull String name, @Nullable JSONObject params) {
        instance.onEventV3(name, params);
    }

    public static void onEvent(@NonNull String name, @Nullable JSONObject params) {
        instance.onEvent(name, params);
    }

    public static void trackEventName(@NonNull String name) {
        instance.trackEventName(name);
    }

    public static void trackBundleEvent(@NonNull String name, @Nullable Bundle params) {
        instance.trackBundleEvent(name, params);
    }

    public static String getSdkVersion() {
        return instance.getSdkVersion();
    }

    public static String getAbSdkVersion() {
        return instance.getAbSdkVersion();
    }

    public static void trackActivity(Activity activity, JSONObject params) {
        instance.trackActivity(activity, params);
    }

    public static void trackPageStart(Activity activity) {
        instance.trackPageStart(activity);
    }

    public static void addEventCallback(EventCallback cb) {
        instance.addEventCallback(cb);
    }

    public static void addEventV3Listener(EventV3Listener listener) {
        instance.addEventV3Listener(listener);
    }

    public static void removeEventV3Listener(EventV3Listener listener) {
        instance.removeEventV3Listener(listener);
    }

    public static void addStatsListener(StatsListener listener) {
        instance.addStatsListener(listener);
    }

    public static void removeStatsListener(StatsListener listener) {
        instance.removeStatsListener(listener);
    }

    /**
     * Takes the same EventCallback type as addEventCallback, but it calls a different interface
     * method. How the two registrations relate is decided by the instance.
     */
    public static void setEventListener(EventCallback cb) {
        instance.setEventListener(cb);
    }

    public static void setJsonCallback(JsonCallback cb) {
        instance.setJsonCallback(cb);
    }

    public static void setCustomValue(String key, Object value) {
        instance.setCustomValue(key, value);
    }

    public static void setCustomDomain(String domain) {
        instance.setCustomDomain(domain);
    }

    public static void setCustomHeader(JSONObject customHeader) {
        instance.setCustomHeader(customHeader);
    }

    /**
     * 获取 Session ID
     */
    public static String getSsid() {
        return instance.getSsid();
    }

    public static void setDomain(String domain) {
        instance.setDomain(domain);
    }

    public static void setBlockedFields(List<String> blockFields, boolean onlyNonSystem) {
        instance.setBlockedFields(blockFields, onlyNonSystem);
    }

    public static String getOaid() {
        return instance.getOaid();
    }

    public static void addHeaderParams(Map<String, String> params) {
        instance.addHeaderParams(params);
    }

    public static void setDeviceId(String deviceId) {
        instance.setDeviceId(deviceId);
    }

    public static Map<String, String> getHeaderParams() {
        return instance.getHeaderParams();
    }

    /**
     * 返回默认的 AppLog 实例
     *
     * @return AppLog 实例
     */
    public static AppLogApi getApi() {
        // Returns the same object every forwarder uses. This is how to reach interface members
        // with no static counterpart, such as setSdkConfig, warmUp, setLogLevel or getEngine.
        return instance;
    }

    /**
     * The annotation only documents that the method may be called from any thread. The facade adds
     * no synchronization of its own.
     */
    @AnyThread
    public static void setDataListener(@Nullable ResultListener listener) {
        instance.setDataListener(listener);
    }

    public static void setResultListener(@Nullable ResultListener listener) {
        instance.setResultListener(listener);
    }

    public static void setUserAttributes(JSONObject property) {
        instance.setUserAttributes(property);
    }

    public static void trackDialog(Dialog dialog, String title) {
        instance.trackDialog(dialog, title);
    }

    public static void trackViewName(View view, String pageName) {
        instance.trackViewName(view, pageName);
    }

    public static boolean isNetworkAvailable() {
        return instance.isNetworkAvailable();
    }

    public static void trackViewWithData(View view, JSONObject data) {
        instance.trackViewWithData(view, data);
    }

    public static void setPrivacyFlag(boolean inBlacklist, String key) {
        instance.setPrivacyFlag(inBlacklist, key);
    }

    public static void setSecretKey(String key) {
        instance.setSecretKey(key);
    }

    /**
     * Not checked against the initialized flag and gets no database-name default, unlike
     * initLogger and initWithActivity, so it reaches the instance on every call.
     */
    public static void initWithParams(Context context, Map<String, String> params, boolean encryptEnabled, Level level) {
        instance.initWithParams(context, params, encryptEnabled, level);
    }

    public static Context getContext() {
        return instance.getContext();
    }

    public static void clearSavedData(Context context) {
        instance.clearSavedData(context);
    }

    public static String getDid() {
        return instance.getDid();
    }

    public static void setParamsByLevel(LevelParamsProvider levelParamsProvider) {
        instance.setParamsByLevel(levelParamsProvider);
    }

    public static void setViewTag(View view, String viewTag) {
        instance.setViewTag(view, viewTag);
    }

    public static boolean isUserAuthorized() {
        return instance.isUserAuthorized();
    }

    public static AppConfig getConfig() {
        return instance.getConfig();
    }

    public static boolean isIgnoredClass(Class<?> clazz) {
        return instance.isIgnoredClass(clazz);
    }

    public static String getChannelName() {
        return instance.getChannelName();
    }

    public static void setHeader(JSONObject headerInfo) {
        instance.setHeader(headerInfo);
    }

    /**
     * May return null even when a default is given. The facade returns whatever the instance
     * returns and never substitutes defaultValue itself.
     */
    @Nullable
    public static <T> T getValue(String key, T defaultValue) {
        return instance.getValue(key, defaultValue);
    }

    /**
     * Same lookup as getValue, with an explicit Class token for T.
     */
    public static <T> T getTypedValue(String key, T defaultValue, Class<T> cls) {
        return instance.getTypedValue(key, defaultValue, cls);
    }

    public static void clearCache() {
        instance.clearCache();
    }

    public static void resetSession() {
        instance.resetSession();
    }

    public static void setLogEnabled(boolean enable) {
        instance.setLogEnabled(enable);
    }

    public static ExtraParamsProvider getParamsProvider() {
        return instance.getParamsProvider();
    }

    /**
     * Also bypasses the initialized flag, so it can be called before or after either init method.
     */
    public static void initContext(Context context) {
        instance.initContext(context);
    }

    /**
     * Calls sendWithCallback. The similar trackEventWithCallback at the end calls
     * trackWithCallback, so the two static methods reach different interface methods.
     */
    public static void sendWithCallback(JSONObject event, TrackCallback cb) {
        instance.sendWithCallback(event, cb);
    }

    public static void setUserTag(Object id, String tag) {
        instance.setUserTag(id, tag);
    }

    public static JSONObject getAbConfig() {
        return instance.getAbConfig();
    }

    public static JsonCallback getJsonCallback() {
        return instance.getJsonCallback();
    }

    public static NetClient getNetClient() {
        return instance.getNetClient();
    }

    @Deprecated
    public static String getAid() {
        return instance.getAid();
    }

    public static void setParams(JSONObject props) {
        instance.setParams(props);
    }

    public static void setParamsProvider(ExtraParamsProvider provider) {
        instance.setParamsProvider(provider);
    }

    public static void setParamsEntity(PageParamsProvider provider) {
        instance.setParamsEntity(provider);
    }

    public static void setUserProps(JSONObject properties) {
        instance.setUserProps(properties);
    }

    @Deprecated
    public static void setAid(String id) {
        instance.setAid(id);
    }

    public static String getRequestUrl() {
        return instance.getRequestUrl();
    }

    public static void setNetClient(NetClient client) {
        instance.setNetClient(client);
    }

    public static boolean isEncryptEnabled() {
        return instance.isEncryptEnabled();
    }

    public static void setHeaderExtra(JSONObject extra) {
        instance.setHeaderExtra(extra);
    }

    public static void clearEvents() {
        instance.clearEvents();
    }

    public static boolean isLoggingEnabled() {
        return instance.isLoggingEnabled();
    }

    public static void setUserUniqueId(String uniqueId) {
        instance.setUserUniqueId(uniqueId);
    }

    public static void addViewTrack(View view) {
        instance.addViewTrack(view);
    }

    public static String getAppId() {
        return instance.getAppId();
    }

    public static void setScopeKey(String scopeKey) {
        instance.setScopeKey(scopeKey);
    }

    public static boolean isViewTracked(View view) {
        return instance.isViewTracked(view);
    }

    /**
     * The parameter is typed HashMap rather than Map, so a caller holding another Map
     * implementation must copy it into a HashMap first.
     */
    public static void setCustomParams(HashMap<String, Object> params) {
        instance.setCustomParams(params);
    }

    @Nullable
    public static JSONObject getHeader() {
        return instance.getHeader();
    }

    public static void bindAccount(Account account) {
        instance.bindAccount(account);
    }

    /**
     * The facade has no matching getter. The current setting is read through
     * getApi().isUploadEnabled().
     */
    public static void setUploadEnabled(boolean enable) {
        instance.setUploadEnabled(enable);
    }

    public static JSONObject getViewProperties(View view) {
        return instance.getViewProperties(view);
    }

    public static void trackObjectWithData(Object obj, JSONObject data) {
        instance.trackObjectWithData(obj, data);
    }

    public static void setExtraParam(String extraParam, String extraName) {
        instance.setExtraParam(extraParam, extraName);
    }

    public static void trackObject(Object obj) {
        instance.trackObject(obj);
    }

    public static boolean isAutoStarted() {
        return instance.isAutoStarted();
    }

    /**
     * A separate interface method from setIgnoredClasses, although both take the same varargs of
     * classes. Membership is read back through isIgnoredClass.
     */
    public static void ignoreClasses(Class<?>... classes) {
        instance.ignoreClasses(classes);
    }

    public static String getServerUrl() {
        return instance.getServerUrl();
    }

    public static boolean isEnabled() {
        return instance.isEnabled();
    }

    public static String getUserID() {
        return instance.getUserID();
    }

    public static void setFilter(EventFilter filter) {
        instance.setFilter(filter);
    }

    public static void trackViewClick(View view) {
        instance.trackViewClick(view);
    }

    public static void setReportUrl(String domain) {
        instance.setReportUrl(domain);
    }

    public static void flush() {
        instance.flush();
    }

    public static void trackViewData(View view, JSONObject data) {
        instance.trackViewData(view, data);
    }

    public static String getEncryptedId(Context context, String extra, boolean encryptId, Level level) {
        return instance.getEncryptedId(context, extra, encryptId, level);
    }

    /**
     * Passes the varargs array through as given. An empty call passes an empty array, not null.
     */
    public static void setIgnoredClasses(Class<?>... classes) {
        instance.setIgnoredClasses(classes);
    }

    public static Security getSecurity() {
        return instance.getSecurity();
    }

    public static void setDebug(boolean debug) {
        instance.setDebug(debug);
    }

    public static void setSessionTimeout(long timeout) {
        instance.setSessionTimeout(timeout);
    }

    /**
     * Calls setDeprecatedParam. Apart from trackEventWithCallback, this is the only static method
     * whose name differs from the interface method it calls.
     */
    @Deprecated
    public static void setParam(String key, String value) {
        instance.setDeprecatedParam(key, value);
    }

    public static boolean isDebugMode() {
        return instance.isDebugMode();
    }

    public static void setSdkTag(String tag) {
        instance.setSdkTag(tag);
    }

    /**
     * Calls trackWithCallback, not sendWithCallback, even though both take the same JSONObject and
     * TrackCallback pair.
     */
    public static void trackEventWithCallback(JSONObject event, TrackCallback cb) {
        instance.trackWithCallback(event, cb);
    }
}
