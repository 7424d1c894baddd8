/*
 * Implements the analytics API. Every tracking method funnels into record, which applies blocking,
 * the filter and the interceptor, stamps the event with the current session and user, writes it to
 * the Engine's SQLite store and notifies listeners. getHeader assembles identity, app data and
 * custom params on demand, and upload posts that header with all stored events through NetClient,
 * deleting them only after the post returns. Events are only stored once an Engine exists, so
 * initLogger or warmUp must come first. The listener lists are copy-on-write, so listeners may be
 * added or removed while an event is being dispatched.
 */
package app.applog.core;

import android.Manifest;
import android.accounts.Account;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bytedance.applog.Level;

import app.api.AppConfig;
import app.api.AppLog;
import app.api.AppLogApi;
import app.api.EventCallback;
import app.api.EventFilter;
import app.api.EventV3Listener;
import app.api.ExtraParamsProvider;
import app.api.JsonCallback;
import app.api.LevelParamsProvider;
import app.api.PageParamsProvider;
import app.api.ResultListener;
import app.api.StatsListener;
import app.applog.api.callback.TrackCallback;
import app.applog.api.interceptor.Interceptor;
import app.applog.api.security.Security;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * AppLog's own implementation: stores events in SQLite (Engine), keeps the identity and header,
 * and uploads the stored events through NetClient. Events of the SDK's own have names that start
 * with "$".
 */
public class AppLogInstance implements AppLogApi {
    private static final String TAG = "AppLog";
    private static final String SDK_VERSION = "1.0.0";
    private static final String PREFS = "applog_prefs";

    private Context context;
    private AppConfig config;
    private Engine engine;
    /**
     * Set by start and read by isRunning; record keeps events whether or not it is set.
     */
    private boolean running;
    private boolean logEnabled;
    private boolean debug;
    private boolean uploadEnabled = true;
    private boolean encryptEnabled;
    /**
     * Null until setAutoTrackEnabled is called; while null, the config's switch decides.
     */
    private Boolean autoTrackEnabled;
    /**
     * Handed to the level params provider when building the header; initWithParams may replace the
     * L0 default.
     */
    private Level level = Level.L0;

    private String ssid;
    private long lastEventTime;
    /**
     * Gap in ms after which the next event opens a new session: 30 min is 1,800,000 ms.
     */
    private long sessionTimeout = 30 * 60 * 1000L;
    private String deviceId;
    private String userUniqueId;
    private String aid;
    private String appKey;
    private String sdkTag;
    private String scopeKey;
    private String secretKey;
    private Long startTime;
    private SdkConfig sdkConfig;
    private String serverUrl;
    private String reportUrl;
    /**
     * Replaced by the ab_config object of a successful upload reply; getValue reads from it.
     */
    private JSONObject abConfig = new JSONObject();
    private String abSdkVersion;

    private final JSONObject custom = new JSONObject();
    private final JSONObject userProfile = new JSONObject();
    /**
     * Keeps insertion order, so getHeader writes these keys in the order added, after and over the
     * custom keys of the same name.
     */
    private final Map<String, String> headerParams = new LinkedHashMap<>();
    /**
     * Names stripped from the header, each event and its params at upload time; an empty set is
     * what isUserAuthorized reports as true.
     */
    private final Set<String> privacyFlags = new HashSet<>();
    private final Set<String> blockedEvents = new HashSet<>();
    private final Set<String> blockedFields = new HashSet<>();
    /**
     * When set, events whose names start with "$" keep all their fields.
     */
    private boolean blockOnlyNonSystem;
    private final Set<Class<?>> ignoredClasses = new HashSet<>();
    /**
     * Weak keys let a tagged view or object be garbage collected without clearing its entry here.
     */
    private final Map<Object, JSONObject> viewProperties = new WeakHashMap<>();
    private final Map<View, Boolean> trackedViews = new WeakHashMap<>();

    private EventFilter filter;
    private Interceptor interceptor;
    private ExtraParamsProvider paramsProvider;
    private LevelParamsProvider levelParamsProvider;
    private PageParamsProvider pageParamsProvider;
    private JsonCallback jsonCallback;
    private ResultListener dataListener;
    private ResultListener resultListener;
    /**
     * Replaceable through setNetClient; upload posts through whichever client is set at that
     * moment.
     */
    private NetClient netClient = new NetClient();
    private final Security security = new Security();
    private final List<EventCallback> eventCallbacks = new CopyOnWriteArrayList<>();
    private final List<EventV3Listener> eventV3Listeners = new CopyOnWriteArrayList<>();
    private final List<StatsListener> statsListeners = new CopyOnWriteArrayList<>();
    private boolean lifecycleRegistered;

    // ---- Init ----

    @Override
    public void initLogger(@NonNull Context context, @NonNull AppConfig config) {
        // Runs first so context and the cached device id exist before the store opens.
        initContext(context);
        this.config = config;
        // Opens the store named in the config, or reuses the Engine when the name is unchanged.
        openStore(config.getDbName());
        // Each init starts a fresh session id, so events after a re-init never join the earlier
        // session.
        resetSession();
        // The flag stops a second init from registering a second tracker, which would record each
        // resumed page twice; a context that is no Application registers none.
        if (!lifecycleRegistered && this.context instanceof Application) {
            lifecycleRegistered = true;
            ((Application) this.context).registerActivityLifecycleCallbacks(new AutoTracker());
        }
        // With autoStart off the app must call start itself to get the "$launch" event; other
        // events are still stored.
        if (config.isAutoStart()) {
            start();
        }
        log(Log.INFO, "initialized: " + config.getAppId() + "/" + config.getChannel());
    }

    @Override
    public void initWithActivity(@NonNull Context context, @NonNull AppConfig config, Activity activity) {
        // Records the given activity's page at once rather than waiting for the tracker to see a
        // resume.
        initLogger(context, config);
        if (activity != null) {
            trackPageStart(activity);
        }
    }

    @Override
    public void initWithParams(Context context, Map<String, String> params, boolean encryptEnabled, Level level) {
        // The default instance shares the facade's one-time guard.
        if (this == AppLog.instance) {
            // The check and the set happen under the class lock, so of two threads calling this on
            // the default instance only one gets through; when reportIfTrue answers true the call
            // returns without touching any state. Other instances skip the guard.
            synchronized (AppLog.class) {
                if (Checker.reportIfTrue(AppLog.initialized, "Default AppLog is initialized, please create another instance by `AppLog.newInstance()`.")) {
                    return;
                }
                AppLog.initialized = true;
            }
        }
        AppConfig appConfig = new AppConfig(params.get("app_id"), params.get("channel"));
        // An empty or missing db_name falls back to applog_stats, the same default openStore uses.
        appConfig.setDbName(TextUtils.isEmpty(params.get("db_name")) ? "applog_stats" : params.get("db_name"));
        this.appKey = params.get("app_key");
        this.encryptEnabled = encryptEnabled;
        // A null level keeps the current one, L0 unless changed earlier.
        if (level != null) {
            this.level = level;
        }
        initLogger(context, appConfig);
    }

    @Override
    public void initContext(Context context) {
        // The application context is kept when there is one, so a passed Activity is not held
        // beyond its life.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // The cached id is only loaded when none is set, so a setDeviceId made before init
        // survives.
        if (deviceId == null) {
            deviceId = getCachedId();
        }
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public void warmUp(Context context) {
        initContext(context);
        // Opens the default store with no config, so events can be stored before initLogger; app
        // id and channel stay null until then.
        openStore(null);
    }

    private void openStore(String dbName) {
        String name = TextUtils.isEmpty(dbName) ? "applog_stats" : dbName;
        // A new Engine is made only when the name differs, so warmUp followed by initLogger with
        // the default name keeps one Engine.
        if (engine == null || !name.equals(engine.getDatabaseName())) {
            engine = new Engine(context, name);
        }
        // Forces the database to open, and be created if absent, now rather than on the first
        // insert.
        engine.getWritableDatabase();
    }

    @Override
    public boolean isAutoStarted() {
        return config != null && config.isAutoStart();
    }

    /** Starts AppLog; a start records a "$launch" event in the session. */
    @Override
    public void start() {
        // The flag is set before the launch event is recorded.
        running = true;
        record("$launch", null);
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public Engine getEngine() {
        return engine;
    }

    @Override
    public AppConfig getConfig() {
        return config;
    }

    // ---- Events ----

    private static JSONObject copy(JSONObject params) {
        // A shallow copy: nested objects and arrays stay shared with the caller's params.
        JSONObject copy = new JSONObject();
        if (params != null) {
            merge(copy, params);
        }
        return copy;
    }

    private static void merge(JSONObject into, JSONObject from) {
        for (Iterator<String> keys = from.keys(); keys.hasNext(); ) {
            String key = keys.next();
            put(into, key, from.opt(key));
        }
    }

    private static JSONObject put(JSONObject json, String key, Object value) {
        try {
            return json.put(key, value);
        } catch (JSONException e) {
            // JSONObject.put throws only for a null name or a non-finite double such as NaN; this
            // turns that into an unchecked exception for the caller.
            throw new IllegalArgumentException(e);
        }
    }

    private static JSONObject fromBundle(Bundle bundle) {
        JSONObject params = new JSONObject();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                // JSONObject.wrap turns arrays and collections into JSON types and gives null for
                // values it cannot wrap, which put treats as removing the key.
                put(params, key, JSONObject.wrap(bundle.get(key)));
            }
        }
        return params;
    }

    /**
     * Stores one event after the blocked events and fields, the filter and the interceptor have had
     * their say, and tells the listeners. Returns the stored event, or null when it was dropped.
     */
    private JSONObject record(String name, String category, JSONObject params, long time, boolean delayed) {
        // Blocked names are dropped before any copying; a null or empty name is never stored.
        if (TextUtils.isEmpty(name) || blockedEvents.contains(name)) {
            return null;
        }
        // Works on a copy, so blocking and filtering never alter the caller's object.
        JSONObject values = copy(params);
        // With blockOnlyNonSystem set, "$" events skip field blocking: a blocked field "phone" is
        // removed from "buy" but kept on "$launch".
        if (!blockOnlyNonSystem || !name.startsWith("$")) {
            for (String field : blockedFields) {
                values.remove(field);
            }
        }
        // The filter sees params already stripped of blocked fields.
        if (filter != null && !filter.isAllowed(name, values)) {
            return null;
        }
        // The interceptor's returned object replaces values from here on, so its changes are what
        // gets stored and reported.
        if (interceptor != null && (values = interceptor.intercept(name, values)) == null) {
            return null;
        }
        // This check comes after the filter and interceptor, so both still run for events dropped
        // before init.
        if (engine == null) {
            log(Log.WARN, "not initialized, event dropped: " + name);
            return null;
        }
        // The session is refreshed before the insert, so an event arriving after a timeout is
        // stored under the new ssid.
        touchSession(time);
        // The ssid and user id in effect now are written with the row.
        long id = engine.insert(name, category, values, time, ssid, userUniqueId);
        JSONObject event = new JSONObject();
        put(event, "id", id);
        put(event, "event", name);
        put(event, "category", category);
        put(event, "params", values);
        put(event, "time", time);
        log(Log.DEBUG, "event: " + event);
        // Only event_v3 events reach onEventV3, but each listener hears onEventSaved for every
        // stored event whatever its category.
        for (EventV3Listener listener : eventV3Listeners) {
            if ("event_v3".equals(category)) {
                listener.onEventV3(name, values);
            }
            listener.onEventSaved(name, category, null, time, 1, String.valueOf(id));
        }
        for (StatsListener listener : statsListeners) {
            listener.onEventRecorded(name, category, name);
        }
        // Each callback gets exactly one call per event: delayed events go to onEventDelayed,
        // events with no params to onEventSimple, the rest to onEvent.
        for (EventCallback callback : eventCallbacks) {
            if (delayed) {
                callback.onEventDelayed(id, name, event);
            } else if (values.length() == 0) {
                callback.onEventSimple(id, name);
            } else {
                callback.onEvent(id, name, event);
            }
        }
        return event;
    }

    private JSONObject record(String name, JSONObject params) {
        return record(name, "event_v3", params, System.currentTimeMillis(), false);
    }

    private void touchSession(long time) {
        // With the 30 min default, a last event at t=0 and the next at t=1,900,000 ms exceed
        // 1,800,000, so the second opens a new session.
        if (ssid == null || time - lastEventTime > sessionTimeout) {
            resetSession();
        }
        // max keeps lastEventTime from moving back when a delayed event carries an older
        // timestamp.
        lastEventTime = Math.max(lastEventTime, time);
    }

    @Override
    public void onEventV3(@NonNull String name, @Nullable JSONObject params) {
        record(name, params);
    }

    @Override
    public void onEvent(@NonNull String name, @Nullable JSONObject params) {
        // Same pipeline as onEventV3 but under category "event", so EventV3Listeners get only
        // onEventSaved for it.
        record(name, "event", params, System.currentTimeMillis(), false);
    }

    @Override
    public void trackEventName(@NonNull String name) {
        record(name, null);
    }

    @Override
    public void trackBundleEvent(@NonNull String name, @Nullable Bundle params) {
        record(name, fromBundle(params));
    }

    @Override
    public void trackBundleWithLevel(@NonNull String name, @Nullable Bundle params, int level) {
        // level is written after the bundle's keys, overwriting any "level" the bundle had;
        // priority in trackEventWithPriority works the same way.
        record(name, put(fromBundle(params), "level", level));
    }

    @Override
    public void trackEventWithPriority(@NonNull String name, @Nullable JSONObject params, int severity) {
        record(name, put(copy(params), "priority", severity));
    }

    @Override
    public void trackDelayed(@NonNull String category, @NonNull String action, String label, long delay, long timestamp, JSONObject extra) {
        // label and delay overwrite same-named keys from extra; a null label removes the key.
        JSONObject params = copy(extra);
        put(params, "label", label);
        put(params, "delay", delay);
        // The action becomes the event name, and the caller's timestamp, not the current time, is
        // stored and drives session timing.
        record(action, category, params, timestamp, true);
    }

    @Override
    public void trackDelayedEvent(String appId, String event, String category, long delay, long timestamp) {
        JSONObject params = new JSONObject();
        put(params, "app_id", appId);
        put(params, "delay", delay);
        record(event, category, params, timestamp, true);
    }

    @Override
    public void sendLegacyEvent(@NonNull String name, @Nullable Bundle params, @Nullable String category, @Nullable String label, @NonNull String extra) {
        sendLegacyEventJson(name, fromBundle(params), category, label, extra);
    }

    @Override
    public void sendLegacyEventJson(@NonNull String name, @Nullable JSONObject object, @Nullable String category, @Nullable String label, @NonNull String extra) {
        // label and extra overwrite same-named keys from object; a null label removes that key.
        JSONObject params = copy(object);
        put(params, "label", label);
        put(params, "extra", extra);
        record(name, category, params, System.currentTimeMillis(), false);
    }

    /** The event is {"event": NAME, "params": {...}}; it is stored and uploaded at once. */
    @Override
    public void trackWithCallback(JSONObject event, TrackCallback cb) {
        // Missing fields give an empty name, which record drops, reaching the "event dropped"
        // failure below.
        JSONObject stored = record(event.optString("event"), event.optJSONObject("params"));
        if (stored == null) {
            cb.onFailure(event, "event dropped");
            return;
        }
        // upload sends every stored event, not just this one, so success also clears others that
        // were waiting; on failure this event stays stored for a later flush.
        String failure = upload();
        if (failure == null) {
            cb.onSuccess(stored);
        } else {
            cb.onFailure(stored, failure);
        }
    }

    @Override
    public void sendWithCallback(JSONObject event, TrackCallback cb) {
        trackWithCallback(event, cb);
    }

    @Override
    public void setBlockedEvents(String[] events) {
        // Replaces the whole set; null clears every block.
        blockedEvents.clear();
        if (events != null) {
            blockedEvents.addAll(Arrays.asList(events));
        }
    }

    /** With onlyNonSystem, the SDK's own events keep their fields. */
    @Override
    public void setBlockedFields(List<String> blockFields, boolean onlyNonSystem) {
        blockedFields.clear();
        if (blockFields != null) {
            blockedFields.addAll(blockFields);
        }
        blockOnlyNonSystem = onlyNonSystem;
    }

    @Override
    public void setFilter(EventFilter filter) {
        this.filter = filter;
    }

    @Override
    public EventFilter getFilter() {
        return filter;
    }

    @Override
    public void setInterceptor(Interceptor interceptor) {
        this.interceptor = interceptor;
    }

    @Override
    public Interceptor getInterceptor() {
        return interceptor;
    }

    @Override
    public void setEventListener(EventCallback cb) {
        // Clears all callbacks before adding, so a null cb leaves none.
        eventCallbacks.clear();
        addEventCallback(cb);
    }

    @Override
    public void addEventCallback(EventCallback cb) {
        if (cb != null) {
            eventCallbacks.add(cb);
        }
    }

    @Override
    public void addEventV3Listener(EventV3Listener listener) {
        eventV3Listeners.add(listener);
    }

    @Override
    public void removeEventV3Listener(EventV3Listener listener) {
        eventV3Listeners.remove(listener);
    }

    @Override
    public void addStatsListener(StatsListener listener) {
        statsListeners.add(listener);
    }

    @Override
    public void removeStatsListener(StatsListener listener) {
        statsListeners.remove(listener);
    }

    // ---- Pages and views ----

    private void recordPage(String page, String title, JSONObject params) {
        JSONObject values = copy(params);
        // page and title overwrite same-named keys from params.
        put(values, "page", page);
        put(values, "title", title);
        if (pageParamsProvider != null) {
            // The provider's params are merged last and override everything before, page and title
            // included.
            JSONObject extra = pageParamsProvider.getPageParams(page);
            if (extra != null) {
                merge(values, extra);
            }
        }
        record("$page", values);
    }

    @Override
    public void trackPageStart(Activity activity) {
        trackActivity(activity, null);
    }

    @Override
    public void trackActivity(Activity activity, JSONObject params) {
        // The activity's class name is the page; a null title becomes "null" through
        // String.valueOf.
        recordPage(activity.getClass().getName(), String.valueOf(activity.getTitle()), params);
    }

    @Override
    public void trackDialog(Dialog dialog, String pageName) {
        JSONObject params = new JSONObject();
        put(params, "dialog", dialog.getClass().getName());
        // The page name doubles as the title, and the dialog's class name goes under "dialog".
        recordPage(pageName, pageName, params);
    }

    private JSONObject viewParams(View view, JSONObject data) {
        // Precedence, lowest first: caller data, the stored view properties, then the view name,
        // which always wins.
        JSONObject values = copy(data);
        merge(values, getViewProperties(view));
        put(values, "view", viewName(view));
        return values;
    }

    /** The view's resource entry name; a view whose id is no resource goes by its class. */
    private static String viewName(View view) {
        try {
            // Looking up an id that does not come from resources throws NotFoundException, which
            // is caught so the view falls back to its class name.
            if (view.getId() != View.NO_ID) {
                return view.getResources().getResourceEntryName(view.getId());
            }
        } catch (Resources.NotFoundException e) {
            // an id made in code, as View.generateViewId() gives
        }
        // A view with no id, or one set in code, is named by its simple class name, such as
        // "Button".
        return view.getClass().getSimpleName();
    }

    @Override
    public void trackViewName(View view, String pageName) {
        record("$view", put(viewParams(view, null), "page", pageName));
    }

    @Override
    public void trackViewClick(View view) {
        trackViewData(view, null);
    }

    @Override
    public void trackViewData(View view, JSONObject data) {
        record("$click", viewParams(view, data));
    }

    @Override
    public void trackViewWithData(View view, JSONObject data) {
        record("$view", viewParams(view, data));
    }

    @Override
    public void trackObject(Object object) {
        trackObjectWithData(object, null);
    }

    @Override
    public void trackObjectWithData(Object obj, JSONObject data) {
        JSONObject values = copy(data);
        // properties() creates and keeps an empty entry for an untagged object; the weak map lets
        // it go with the object.
        merge(values, properties(obj));
        put(values, "object", obj.getClass().getName());
        record("$object", values);
    }

    @Override
    public void addViewTrack(View view) {
        trackedViews.put(view, Boolean.TRUE);
    }

    @Override
    public boolean isViewTracked(View view) {
        return trackedViews.containsKey(view);
    }

    private JSONObject properties(Object view) {
        JSONObject properties = viewProperties.get(view);
        if (properties == null) {
            viewProperties.put(view, properties = new JSONObject());
        }
        return properties;
    }

    @Override
    public void setViewTag(View view, String viewTag) {
        put(properties(view), "view_tag", viewTag);
    }

    @Override
    public void setUserTag(Object view, String extra) {
        put(properties(view), "user_tag", extra);
    }

    @Override
    public JSONObject getViewProperties(View view) {
        // Returns a copy, so callers cannot change stored tags; an untagged view gives an empty
        // object.
        return copy(viewProperties.get(view));
    }

    @Override
    public void setAutoTrackEnabled(boolean enabled) {
        autoTrackEnabled = enabled;
    }

    private boolean isAutoTrackEnabled() {
        // An explicit setAutoTrackEnabled wins; otherwise the config decides, and with no config
        // auto-tracking is off.
        return autoTrackEnabled != null ? autoTrackEnabled : config != null && config.isAutoTrackEnabled();
    }

    @Override
    public void ignoreClasses(Class<?>... classes) {
        ignoredClasses.addAll(Arrays.asList(classes));
    }

    @Override
    public void setIgnoredClasses(Class<?>... classes) {
        ignoredClasses.clear();
        ignoreClasses(classes);
    }

    @Override
    public boolean isIgnoredClass(Class<?> clazz) {
        // An exact class match: a subclass of an ignored activity is still tracked.
        return ignoredClasses.contains(clazz);
    }

    @Override
    public void setParamsEntity(PageParamsProvider provider) {
        pageParamsProvider = provider;
    }

    /** With auto-tracking on, each activity the app resumes records its page, unless ignored. */
    private class AutoTracker implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityResumed(Activity activity) {
            // Both checks run at each resume, so switching tracking off or ignoring a class
            // applies from the next resumed activity.
            if (isAutoTrackEnabled() && !isIgnoredClass(activity.getClass())) {
                trackPageStart(activity);
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }

    // ---- Identity and header ----

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Made once and kept across starts. */
    @Override
    public String getUuid() {
        // Read from prefs each time, so clearSavedData makes the next call create a new one.
        String uuid = prefs().getString("uuid", null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            // apply writes to disk later, but the in-memory prefs already hold the value for the
            // next read.
            prefs().edit().putString("uuid", uuid).apply();
        }
        return uuid;
    }

    @Override
    public void setDeviceId(String deviceId) {
        String old = this.deviceId;
        this.deviceId = deviceId;
        // Listeners hear the change before it is persisted; setting the same id again fires
        // nothing.
        keyChanged("device_id", old, deviceId);
        prefs().edit().putString("device_id", deviceId).apply();
    }

    @Override
    public String getDid() {
        return deviceId;
    }

    /** The device id kept from an earlier start. */
    @Override
    public String getCachedId() {
        return prefs().getString("device_id", null);
    }

    /** The device id (or the uuid) with extra, as a SHA-256 hex digest when encryptId is set. */
    @Override
    public String getEncryptedId(Context context, String extra, boolean encryptId, Level level) {
        // Falls back to the uuid when no device id is set; id "abc" with extra "x" gives "abcx",
        // hashed only when encryptId is true.
        String id = (deviceId != null ? deviceId : getUuid()) + (extra == null ? "" : extra);
        if (!encryptId) {
            return id;
        }
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(id.getBytes(StandardCharsets.UTF_8))) {
                // Each byte gives two lowercase hex digits, so the hashed result is always 64
                // characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this path is not reached in practice.
            throw new IllegalStateException(e);
        }
    }

    /** No OAID provider runs here: null. */
    @Override
    public String getOaid() {
        return null;
    }

    @Override
    public String getSsid() {
        return ssid;
    }

    @Override
    public void resetSession() {
        // A new random id and a reset clock; each stats listener gets the new session id and time
        // as JSON.
        ssid = UUID.randomUUID().toString();
        lastEventTime = System.currentTimeMillis();
        JSONObject session = put(put(new JSONObject(), "session_id", ssid), "time", lastEventTime);
        for (StatsListener listener : statsListeners) {
            listener.onSessionReady(true, session);
        }
    }

    @Override
    public void setSessionTimeout(long timeout) {
        // A timeout of 0 makes any event later than the previous one start a new session.
        sessionTimeout = timeout;
    }

    @Override
    public void setUserUniqueId(String uniqueId) {
        String old = userUniqueId;
        userUniqueId = uniqueId;
        keyChanged("user_unique_id", old, uniqueId);
    }

    @Override
    public String getUserID() {
        return userUniqueId;
    }

    @Override
    public void bindAccount(Account account) {
        // A null account writes null for both, which removes both keys from custom and tells
        // listeners of the change.
        putCustom("account_name", account == null ? null : account.name);
        putCustom("account_type", account == null ? null : account.type);
    }

    /** The app id, channel, ids, versions and every param the app added. */
    @Nullable
    @Override
    public JSONObject getHeader() {
        JSONObject header = new JSONObject();
        // put with a null value removes the key, so unset fields such as device_id are left out of
        // the header.
        put(header, "app_id", getAppId());
        put(header, "aid", getAid());
        put(header, "channel", getChannelName());
        put(header, "device_id", deviceId);
        // The uuid needs SharedPreferences, so without a context it is left out.
        put(header, "uuid", context == null ? null : getUuid());
        put(header, "user_unique_id", userUniqueId);
        put(header, "ssid", ssid);
        put(header, "sdk_version", SDK_VERSION);
        put(header, "sdk_tag", sdkTag);
        put(header, "scope_key", scopeKey);
        put(header, "os_version", Build.VERSION.RELEASE);
        put(header, "version_code", context == null ? 0 : getVersionCode());
        put(header, "start_time", startTime);
        put(header, "ab_sdk_version", abSdkVersion);
        if (sdkConfig != null) {
            put(header, "sdk_config", sdkConfig.toJson());
        }
        // From here on each source overwrites same-named keys: custom, then header params, the
        // extra provider, the level provider; a header param "channel" replaces the config
        // channel.
        merge(header, custom);
        for (Map.Entry<String, String> param : headerParams.entrySet()) {
            put(header, param.getKey(), param.getValue());
        }
        if (paramsProvider != null && paramsProvider.getExtraParams() != null) {
            for (Map.Entry<String, String> param : paramsProvider.getExtraParams().entrySet()) {
                put(header, param.getKey(), param.getValue());
            }
        }
        if (levelParamsProvider != null && levelParamsProvider.getParamsForLevel(level) != null) {
            for (Map.Entry<String, String> param : levelParamsProvider.getParamsForLevel(level).entrySet()) {
                put(header, param.getKey(), param.getValue());
            }
        }
        if (userProfile.length() > 0) {
            // A copy, so later profile merges do not change a header already handed out.
            put(header, "user_profile", copy(userProfile));
        }
        return header;
    }

    @Override
    public void setHeader(JSONObject header) {
        mergeCustom(header);
    }

    @Override
    public void setHeaderExtra(JSONObject extra) {
        mergeCustom(extra);
    }

    @Override
    public void setCustomHeader(JSONObject customHeader) {
        // Stored whole under the single key "custom", replacing any earlier custom header rather
        // than merging into it.
        putCustom("custom", copy(customHeader));
    }

    @Override
    public void addHeaderParams(Map<String, String> params) {
        for (Map.Entry<String, String> param : params.entrySet()) {
            // Map.put returns the previous value, so listeners hear only of real changes.
            keyChanged(param.getKey(), headerParams.put(param.getKey(), param.getValue()), param.getValue());
        }
    }

    private void mergeCustom(JSONObject values) {
        for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
            String key = keys.next();
            putCustom(key, values.opt(key));
        }
    }

    private void putCustom(String key, Object value) {
        Object old = custom.opt(key);
        put(custom, key, value);
        keyChanged(key, old, value);
    }

    /** The stats listeners hear of each value that the header sends when the app changes it. */
    private void keyChanged(String key, Object old, Object value) {
        // Equal values, including null to null, fire nothing; listeners get the new value as a
        // string, or null.
        if (old == null ? value != null : !old.equals(value)) {
            for (StatsListener listener : statsListeners) {
                listener.onKeyChanged(key, value == null ? null : String.valueOf(value));
            }
        }
    }

    @Override
    public Map<String, String> getHeaderParams() {
        // The live map is returned, so changes made through it reach the header but bypass
        // keyChanged.
        return headerParams;
    }

    @Override
    public void setCustomValue(String key, Object value) {
        putCustom(key, value);
    }

    @Override
    public void setParams(JSONObject props) {
        mergeCustom(props);
    }

    @Override
    public void setCustomParams(HashMap<String, Object> params) {
        for (Map.Entry<String, Object> param : params.entrySet()) {
            // Wrapping turns maps and collections into JSON types before storing; a value wrap
            // cannot handle becomes null and removes the key.
            putCustom(param.getKey(), JSONObject.wrap(param.getValue()));
        }
    }

    @Override
    public void setExtraParam(String extraParam, String extraName) {
        // extraName is the key and extraParam the value.
        putCustom(extraName, extraParam);
    }

    @Override
    public void setDeprecatedParam(String name, String value) {
        putCustom(name, value);
    }

    @Override
    public void setParamsProvider(ExtraParamsProvider provider) {
        paramsProvider = provider;
    }

    @Override
    public ExtraParamsProvider getParamsProvider() {
        return paramsProvider;
    }

    @Override
    public void setParamsByLevel(LevelParamsProvider provider) {
        levelParamsProvider = provider;
    }

    /** Records the user's profile: kept for the header, and sent as a "$profile_set" event. */
    @Override
    public void setUserProps(JSONObject properties) {
        // Merged before recording, so the header keeps the profile even when the event is blocked,
        // filtered or dropped.
        merge(userProfile, properties);
        record("$profile_set", properties);
    }

    @Override
    public void setUserAttributes(JSONObject property) {
        setUserProps(property);
    }

    @Override
    public String getAppId() {
        return config == null ? null : config.getAppId();
    }

    @Deprecated
    @Override
    public String getAid() {
        // Without setAid, aid equals the app id.
        return aid != null ? aid : getAppId();
    }

    @Deprecated
    @Override
    public void setAid(String aid) {
        String old = this.aid;
        this.aid = aid;
        keyChanged("aid", old, aid);
    }

    @Override
    public String getAppKey() {
        return appKey;
    }

    @Override
    public String getChannelName() {
        return config == null ? null : config.getChannel();
    }

    @Override
    public int getVersionCode() {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    @Override
    public String getSdkVersion() {
        return SDK_VERSION;
    }

    @Override
    public void setSdkTag(String tag) {
        String old = sdkTag;
        sdkTag = tag;
        keyChanged("sdk_tag", old, tag);
    }

    @Override
    public void setScopeKey(String scopeKey) {
        String old = this.scopeKey;
        this.scopeKey = scopeKey;
        keyChanged("scope_key", old, scopeKey);
    }

    @Override
    public void setSdkConfig(SdkConfig config) {
        sdkConfig = config;
    }

    @Override
    public void setStartTime(Long startTime) {
        Long old = this.startTime;
        this.startTime = startTime;
        keyChanged("start_time", old, startTime);
    }

    // ---- Upload ----

    @Override
    public void flush() {
        upload();
    }

    /**
     * Posts the header and the stored events as one JSON body. On success they are deleted and the
     * reply's A/B config kept; on failure they stay. Returns null on success, else why it failed.
     */
    private String upload() {
        if (!isEnabled()) {
            // Returned as the failure reason; it also covers a missing engine, which events()
            // needs.
            return "upload is off";
        }
        List<JSONObject> events = engine.events();
        if (events.isEmpty()) {
            // Nothing to send counts as success.
            return null;
        }
        JSONObject body = new JSONObject();
        JSONObject header = getHeader();
        // Each flagged name is removed at three levels: the header, the event and its params, so a
        // flag on "device_id" drops it everywhere.
        for (String name : privacyFlags) {
            header.remove(name);
            for (JSONObject event : events) {
                event.remove(name);
                event.optJSONObject("params").remove(name);
            }
        }
        put(body, "header", header);
        put(body, "events", new JSONArray(events));
        String reply;
        try {
            // Throwing lets a missing url take the same failure path as a network error: events
            // are kept and listeners told.
            if (TextUtils.isEmpty(getRequestUrl())) {
                throw new java.io.IOException("no report url");
            }
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            Map<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "application/json; charset=utf-8");
            // An encrypted body is sent as octet-stream with X-Encrypted set, in place of the JSON
            // type.
            if (isEncryptEnabled()) {
                bytes = security.encrypt(bytes, secretKey);
                headers.put("Content-Type", "application/octet-stream");
                headers.put("X-Encrypted", "true");
            }
            reply = netClient.post(getRequestUrl(), bytes, headers);
        } catch (Exception e) {
            log(Log.ERROR, "upload failed: " + e);
            // On failure nothing is deleted; each event is reported unsent, and the result
            // listeners get a null reply.
            for (JSONObject event : events) {
                sent(false, event, null);
            }
            if (config.getErrorCallback() != null) {
                config.getErrorCallback().onError("upload_failed", e);
            }
            tell(null);
            // String.valueOf turns a null message into "null", so a failure never returns null,
            // which callers read as success.
            return String.valueOf(e.getMessage());
        }
        // Events are deleted once the post returns, before the reply is parsed, so a reply that is
        // no JSON still counts as success.
        for (JSONObject event : events) {
            engine.delete(event.optLong("id"));
            sent(true, event, "200");
        }
        JSONObject json = null;
        try {
            json = new JSONObject(reply);
            JSONObject ab = json.optJSONObject("ab_config");
            if (ab != null) {
                abConfig = ab;
            }
            // A reply without ab_sdk_version keeps the earlier one.
            abSdkVersion = json.optString("ab_sdk_version", abSdkVersion);
            if (jsonCallback != null) {
                jsonCallback.onJsonResult(json);
            }
        } catch (JSONException e) {
            log(Log.WARN, "reply is no JSON: " + reply);
        }
        for (StatsListener listener : statsListeners) {
            // Listeners learn whether the reply parsed; json is null when it did not.
            listener.onJsonReady(json != null, json);
        }
        tell(reply);
        return null;
    }

    private void sent(boolean success, JSONObject event, String code) {
        for (StatsListener listener : statsListeners) {
            // The event name fills both name fields; a field missing from the stored row gives an
            // empty string.
            listener.onEventSent(success, event.optString("event"), event.optString("category"), event.optString("event"),
                    code, event.optString("id"), event.optString("session_id"));
        }
    }

    private void tell(String reply) {
        // Both listeners get the same result, and either may be null.
        for (ResultListener listener : new ResultListener[]{dataListener, resultListener}) {
            if (listener != null) {
                listener.onResult(new ResultListener.Result(reply));
            }
        }
    }

    @Override
    public void setNetClient(NetClient client) {
        netClient = client;
    }

    @Override
    public NetClient getNetClient() {
        return netClient;
    }

    @Override
    public void setJsonCallback(JsonCallback callback) {
        jsonCallback = callback;
    }

    @Override
    public JsonCallback getJsonCallback() {
        return jsonCallback;
    }

    @Override
    public void setReportUrl(String url) {
        reportUrl = url;
    }

    @Override
    public void setDomain(String domain) {
        serverUrl = domain.contains("://") ? domain : "https://" + domain;
    }

    @Override
    public void setCustomDomain(String domain) {
        setDomain(domain);
    }

    @Override
    public String getServerUrl() {
        return serverUrl;
    }

    /** The report url, or the upload path on the server's domain. */
    @Override
    public String getRequestUrl() {
        // setReportUrl overrides the domain; with neither set, the url is null and upload fails
        // with "no report url".
        return reportUrl != null ? reportUrl : serverUrl == null ? null : serverUrl + "/service/2/app_log/";
    }

    @Override
    public void setUploadEnabled(boolean enable) {
        uploadEnabled = enable;
    }

    @Override
    public boolean isUploadEnabled() {
        return uploadEnabled;
    }

    /** Initialized and with uploads on. */
    @Override
    public boolean isEnabled() {
        return engine != null && uploadEnabled;
    }

    /** disable marks name (a part of the user's data) as not to be sent. */
    @Override
    public void setPrivacyFlag(boolean disable, String name) {
        if (disable) {
            privacyFlags.add(name);
        } else {
            privacyFlags.remove(name);
        }
    }

    @Override
    public boolean isUserAuthorized() {
        // Any flag set counts as not authorized.
        return privacyFlags.isEmpty();
    }

    @Override
    public void setSecretKey(String key) {
        secretKey = key;
    }

    /** Encryption is turned on by initWithParams, and needs a secret key. */
    @Override
    public boolean isEncryptEnabled() {
        // Both are needed: without a key, bodies go out plain even with encryption on.
        return encryptEnabled && !TextUtils.isEmpty(secretKey);
    }

    @Override
    public Security getSecurity() {
        return security;
    }

    @Override
    public boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    // ---- A/B values ----

    @Override
    public JSONObject getAbConfig() {
        return abConfig;
    }

    @SuppressWarnings("unchecked")
    @Nullable
    @Override
    public <T> T getValue(String key, T defaultValue) {
        // A/B values are only read when the config enables them, so before init every key gives
        // its default.
        Object value = config != null && config.isAbEnabled() ? abConfig.opt(key) : null;
        // The cast is unchecked, so a stored value of another type fails at the caller's use;
        // getTypedValue tests the type and gives the default instead.
        return value == null ? defaultValue : (T) value;
    }

    @Override
    public <T> T getTypedValue(String key, T defaultValue, Class<T> type) {
        Object value = getValue(key, null);
        // A value of the wrong type, such as an Integer asked for as String, gives the default.
        return type.isInstance(value) ? type.cast(value) : defaultValue;
    }

    @Override
    public String getAbSdkVersion() {
        return abSdkVersion;
    }

    // ---- The rest ----

    @Override
    public void setDataListener(@Nullable ResultListener listener) {
        dataListener = listener;
    }

    @Override
    public void setResultListener(@Nullable ResultListener listener) {
        resultListener = listener;
    }

    /** Asks for READ_PHONE_STATE, under the given request code. */
    @Override
    public void requestPermission(Activity activity, int requestCode) {
        // Activity.requestPermissions needs API 23 or later; the answer arrives in the activity's
        // onRequestPermissionsResult with this code.
        activity.requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, requestCode);
    }

    /** Records the link and its query as a "$deeplink" event. */
    @Override
    public void handleDeepLink(Uri uri) {
        JSONObject params = new JSONObject();
        put(params, "url", uri.toString());
        // Query values overwrite a same-named "url" key; a name repeated in the query keeps its
        // first value, as getQueryParameter gives.
        for (String name : uri.getQueryParameterNames()) {
            put(params, name, uri.getQueryParameter(name));
        }
        record("$deeplink", params);
    }

    /** Forgets the kept ids and the stored events. */
    @Override
    public void clearSavedData(Context context) {
        // Clears every key in the prefs file, the uuid too, so a new uuid is made on next use;
        // userUniqueId and the session are kept.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply();
        deviceId = null;
        clearEvents();
    }

    /** Forgets the A/B config. */
    @Override
    public void clearCache() {
        abConfig = new JSONObject();
        abSdkVersion = null;
    }

    @Override
    public void clearEvents() {
        if (engine != null) {
            engine.deleteAll();
        }
    }

    @Override
    public void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    @Override
    public boolean isLoggingEnabled() {
        return logEnabled;
    }

    @Override
    public void setLogLevel(int logLevel) {
        // Without a config there is nowhere to keep the level, so the call does nothing.
        if (config != null) {
            config.setLogLevel(logLevel);
        }
    }

    @Override
    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    @Override
    public boolean isDebugMode() {
        return debug;
    }

    private void log(int priority, String message) {
        // Priorities are android.util.Log's: DEBUG 3, INFO 4, WARN 5, ERROR 6, so level 5 prints
        // only WARN and ERROR; nothing prints until setLogEnabled(true).
        if (logEnabled && (config == null || priority >= config.getLogLevel())) {
            Log.println(priority, TAG, message);
        }
    }
}
