// Stand-in, part of the AnyThink SDK's: the person in front of a shown ad. The console and tests
// call it; it fires the listener calls the real SDK would, on the ad that is showing (clicks,
// reward, close) and on the last shown ad that downloads an app (download, install). The network
// firm id of the ads served is set here.
package com.anythink.core.api;

import android.os.Environment;

import com.anythink.china.api.ATAppDownloadListener;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class AdViewer {
    /** What a person can do with a shown ad. */
    public interface Shown {
        void click();

        void reward();

        void close();
    }

    private static int networkFirmId;
    private static Shown showing;
    private static ATAppDownloadListener downloadListener;
    private static ATAdInfo downloadInfo;

    public static void setNetworkFirmId(int id) {
        networkFirmId = id;
    }

    public static ATAdInfo info(String placementId) {
        return new ATAdInfo(networkFirmId, placementId);
    }

    /** A stand-in ad reports that it shows; downloads is its download listener, if any. */
    public static void shown(Shown ad, ATAppDownloadListener downloads, ATAdInfo info) {
        showing = ad;
        if (downloads != null) {
            downloadListener = downloads;
            downloadInfo = info;
        }
    }

    public static boolean click() {
        if (showing == null) return false;
        showing.click();
        return true;
    }

    public static boolean reward() {
        if (showing == null) return false;
        showing.reward();
        return true;
    }

    public static boolean close() {
        if (showing == null) return false;
        Shown ad = showing;
        showing = null;
        ad.close();
        return true;
    }

    /** Where the serving network saves the APK of appName. */
    public static File apkFile(String appName) {
        String dir = networkFirmId == 8 ? "gdt_apk" : networkFirmId == 28 ? "ksadsdk/Download" : Environment.DIRECTORY_DOWNLOADS;
        return new File(new File(ATSDK.getContext().getExternalFilesDir(null), dir), appName + ".apk");
    }

    public static boolean downloadStart(String appName) {
        if (downloadListener == null) return false;
        downloadListener.onDownloadStart(downloadInfo, 0, 0, apkFile(appName).getPath(), appName);
        return true;
    }

    /** The download completes: the APK is saved where its network keeps it. */
    public static boolean downloadFinish(String appName) throws IOException {
        if (downloadListener == null) return false;
        File apk = apkFile(appName);
        apk.getParentFile().mkdirs();
        Files.write(apk.toPath(), ("APK of " + appName).getBytes(StandardCharsets.UTF_8));
        downloadListener.onDownloadFinish(downloadInfo, apk.length(), apk.getPath(), appName);
        return true;
    }

    public static boolean installed(String appName) {
        if (downloadListener == null) return false;
        downloadListener.onInstalled(downloadInfo, apkFile(appName).getPath(), appName);
        return true;
    }
}
