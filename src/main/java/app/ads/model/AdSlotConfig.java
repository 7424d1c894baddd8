package app.ads.model;

/**
 * The channel config: site_id, soft_id and mid of the channel config file.
 */
public class AdSlotConfig {
    private final String posId;
    private final String adType;
    private final String extra;

    public AdSlotConfig(String posId, String adType, String extra) {
        this.posId = posId;
        this.adType = adType;
        this.extra = extra;
    }

    public String getPosId() {
        return posId;
    }

    public String getAdType() {
        return adType;
    }

    public String getExtra() {
        return extra;
    }
}
