package app.api;

/**
 * What AppLog is initialized with: the app id and channel, the event store's database name, and
 * the switches the app sets.
 */
public class AppConfig {
    private final String appId;
    private final String channel;
    private String dbName;
    private int logLevel;
    private ErrorCallback errorCallback;
    private boolean abEnabled = true;
    private boolean autoTrackEnabled = true;
    private boolean autoStart = true;

    public AppConfig(String appId, String channel) {
        this.appId = appId;
        this.channel = channel;
    }

    public String getAppId() {
        return appId;
    }

    public String getChannel() {
        return channel;
    }

    public String getDbName() {
        return dbName;
    }

    public void setDbName(String dbName) {
        this.dbName = dbName;
    }

    /** An android.util.Log priority; 0 logs everything. */
    public int getLogLevel() {
        return logLevel;
    }

    public void setLogLevel(int logLevel) {
        this.logLevel = logLevel;
    }

    /** Told when an upload fails. */
    public ErrorCallback getErrorCallback() {
        return errorCallback;
    }

    public void setErrorCallback(ErrorCallback errorCallback) {
        this.errorCallback = errorCallback;
    }

    public boolean isAbEnabled() {
        return abEnabled;
    }

    public void setAbEnabled(boolean abEnabled) {
        this.abEnabled = abEnabled;
    }

    public boolean isAutoTrackEnabled() {
        return autoTrackEnabled;
    }

    public void setAutoTrackEnabled(boolean autoTrackEnabled) {
        this.autoTrackEnabled = autoTrackEnabled;
    }

    /** Whether initLogger also starts AppLog. */
    public boolean isAutoStart() {
        return autoStart;
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }
}
