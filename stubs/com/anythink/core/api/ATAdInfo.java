// Stand-in for the AnyThink SDK's ATAdInfo: which network served the ad, on which placement.
package com.anythink.core.api;

public class ATAdInfo {
    private final int networkFirmId;
    private final String placementId;

    public ATAdInfo(int networkFirmId, String placementId) {
        this.networkFirmId = networkFirmId;
        this.placementId = placementId;
    }

    public int getNetworkFirmId() {
        return networkFirmId;
    }

    @Override
    public String toString() {
        return "ATAdInfo{networkFirmId=" + networkFirmId + ", placementId=" + placementId + "}";
    }
}
