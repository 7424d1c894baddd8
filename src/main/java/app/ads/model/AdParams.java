package app.ads.model;

/**
 * What a closed ad hands on: the request id (AdActivityManager's extra tag, the type of the
 * network that served it) and the count sent to Flutter as ecpm.
 */
public class AdParams {
    private final String requestId;
    private final String count;

    public AdParams(String requestId, String count) {
        this.requestId = requestId;
        this.count = count;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getCount() {
        return count;
    }
}
