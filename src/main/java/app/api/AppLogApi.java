/*
 * Contract for one event-logger instance. It covers initialization entry points, event tracking in
 * several shapes (name only, JSONObject, Bundle, priority or level, delayed, with a callback),
 * listener and callback registration, header, identity and network settings, and view and page
 * tracking. AppLog exposes most of it statically through one default implementation. setSdkConfig,
 * setBlockedEvents, warmUp, setLogLevel, setStartTime, getFilter, getInterceptor, isUploadEnabled,
 * getAppKey, getVersionCode and getEngine have no static counterpart and are reached through
 * AppLog.getApi() or a separately created instance.
 */
package app.api;

import android.accounts.Account;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bytedance.applog.Level;

import app.applog.api.callback.TrackCallback;
import app.applog.api.interceptor.Interceptor;
import app.applog.api.security.Security;
import app.applog.core.Engine;
import app.applog.core.NetClient;
import app.applog.core.SdkConfig;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * AppLog 的接口
 * <p>
 * Interface behind the static AppLog facade; AppLog forwards to one default implementation of it.
 */
public interface AppLogApi {

    /**
     * 设置 SDK 配置项
     *
     * @param config SDK 配置
     */
    void setSdkConfig(SdkConfig config);

    JSONObject getAbConfig();

    void setUserUniqueId(String uniqueId);

    void setPrivacyFlag(boolean disable, String name);

    String getSsid();

    void setEventListener(EventCallback cb);

    /**
     * Takes a String array, whereas setBlockedFields takes a List plus a flag. AppLog has no
     * forwarder for this one.
     */
    void setBlockedEvents(String[] blockedEvents);

    void bindAccount(Account account);

    void trackPageStart(Activity activity);

    void setResultListener(@Nullable ResultListener listener);

    void requestPermission(Activity activity, int resourceId);

    void resetSession();

    void trackObject(Object object);

    @Deprecated
    void setDeprecatedParam(String name, String value);

    void setParamsProvider(ExtraParamsProvider provider);

    void trackActivity(Activity activity, JSONObject params);

    void setUserProps(JSONObject properties);

    boolean isIgnoredClass(Class<?> clazz);

    void setJsonCallback(JsonCallback callback);

    /**
     * Read counterpart of setUploadEnabled. Since AppLog forwards only the setter, it is callable
     * only on an instance.
     */
    boolean isUploadEnabled();

    /**
     * The boxed Long parameter lets callers pass null. How null is treated depends on the
     * implementation.
     */
    void setStartTime(Long startTime);

    void setExtraParam(String extraParam, String extraName);

    void setSecretKey(String key);

    boolean isUserAuthorized();

    void clearSavedData(Context context);

    void setFilter(EventFilter filter);

    /**
     * Getter for the filter registered through setFilter. It has no static forwarder.
     */
    EventFilter getFilter();

    /**
     * AppLog guards this call with its initialized flag and fills in a blank database name first.
     * Calling it directly on an instance skips both.
     */
    void initLogger(@NonNull Context context, @NonNull AppConfig config);

    String getAppKey();

    NetClient getNetClient();

    @Deprecated
    void setAid(String aid);

    String getUuid();

    void trackEventName(@NonNull String name);

    void trackDialog(Dialog dialog, String pageName);

    void setLogEnabled(boolean enabled);

    boolean isEnabled();

    void addEventCallback(EventCallback cb);

    void setUserTag(Object view, String extra);

    String getOaid();

    void initContext(Context context);

    void setSdkTag(String tag);

    ExtraParamsProvider getParamsProvider();

    String getAppId();

    void setCustomParams(HashMap<String, Object> params);

    /**
     * Takes only a Context and has no static forwarder.
     */
    void warmUp(Context context);

    void setInterceptor(Interceptor interceptor);

    void clearCache();

    <T> T getTypedValue(String key, T defaultValue, Class<T> type);

    @Nullable
    <T> T getValue(String key, T defaultValue);

    void setDeviceId(String deviceId);

    void setReportUrl(String domain);

    void trackWithCallback(JSONObject event, TrackCallback cb);

    JSONObject getViewProperties(View view);

    String getCachedId();

    JsonCallback getJsonCallback();

    void trackObjectWithData(Object obj, JSONObject data);

    /**
     * Like initLogger, it is guarded against repeat calls only when reached through AppLog.
     */
    void initWithActivity(@NonNull Context context, @NonNull AppConfig config, Activity activity);

    /**
     * Takes an int level, separate from setLogEnabled's boolean switch. Callable only on an
     * instance.
     */
    void setLogLevel(int logLevel);

    @Deprecated
    void trackDelayed(@NonNull String category, @NonNull String action, String label, long delay, long timestamp, JSONObject extra);

    void initWithParams(Context context, Map<String, String> params, boolean encryptEnabled, Level level);

    void setUploadEnabled(boolean enable);

    @Deprecated
    void trackDelayedEvent(String appId, String event, String category, long delay, long timestamp);

    @AnyThread
    void setDataListener(@Nullable ResultListener listener);

    void setAutoTrackEnabled(boolean enabled);

    void trackEventWithPriority(@NonNull String name, @Nullable JSONObject params, int severity);

    boolean isNetworkAvailable();

    void trackBundleWithLevel(@NonNull String name, @Nullable Bundle params, int level);

    void setUserAttributes(JSONObject property);

    /**
     * Declares four reflection exceptions, which every caller, AppLog.handleDeepLink included,
     * must handle or pass on.
     */
    void handleDeepLink(Uri uri) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException;

    void trackViewName(View view, String pageName);

    void setNetClient(NetClient client);

    void setParamsEntity(PageParamsProvider provider);

    void addHeaderParams(Map<String, String> params);

    void clearEvents();

    @Deprecated
    void sendLegacyEvent(@NonNull String name, @Nullable Bundle params, @Nullable String category, @Nullable String label, @NonNull String extra);

    Map<String, String> getHeaderParams();

    @Deprecated
    void sendLegacyEventJson(@NonNull String name, @Nullable JSONObject object, @Nullable String category, @Nullable String label, @NonNull String extra);

    void setIgnoredClasses(Class<?>... classes);

    void trackBundleEvent(@NonNull String name, @Nullable Bundle params);

    void addViewTrack(View view);

    void setViewTag(View view, String viewTag);

    String getServerUrl();

    void setBlockedFields(List<String> blockFields, boolean onlyNonSystem);

    boolean isDebugMode();

    void trackViewClick(View view);

    void setDebug(boolean debug);

    @Nullable
    JSONObject getHeader();

    void setHeaderExtra(JSONObject extra);

    boolean isRunning();

    void start();

    String getDid();

    void ignoreClasses(Class<?>... classes);

    void setParams(JSONObject props);

    boolean isViewTracked(View view);

    /**
     * Same parameter types as trackWithCallback. AppLog exposes the two as sendWithCallback and
     * trackEventWithCallback.
     */
    void sendWithCallback(JSONObject event, TrackCallback cb);

    boolean isLoggingEnabled();

    void setDomain(String domain);

    void trackViewData(View view, JSONObject data);

    void addEventV3Listener(EventV3Listener listenerV3);

    void removeStatsListener(StatsListener listener);

    void flush();

    void setSessionTimeout(long timeout);

    void removeEventV3Listener(EventV3Listener listenerV3);

    String getChannelName();

    Context getContext();

    /**
     * Getter paired with setInterceptor. It has no static forwarder.
     */
    Interceptor getInterceptor();

    void setHeader(JSONObject header);

    void setCustomValue(String key, Object value);

    void setParamsByLevel(LevelParamsProvider provider);

    void trackViewWithData(View view, JSONObject data);

    @Deprecated
    String getAid();

    String getEncryptedId(Context context, String extra, boolean encryptId, Level level);

    int getVersionCode();

    void setCustomDomain(String domain);

    AppConfig getConfig();

    void setScopeKey(String scopeKey);

    void setCustomHeader(JSONObject customHeader);

    boolean isEncryptEnabled();

    void addStatsListener(StatsListener listener);

    void onEvent(@NonNull String name, @Nullable JSONObject params);

    void onEventV3(@NonNull String name, @Nullable JSONObject params);

    String getRequestUrl();

    boolean isAutoStarted();

    String getAbSdkVersion();

    String getUserID();

    Security getSecurity();

    String getSdkVersion();

    /**
     * Returns the Engine behind this instance. AppLog gives no static access to it, so only
     * getApi() or a separately created instance reaches it.
     */
    Engine getEngine();
}
