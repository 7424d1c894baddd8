/*
 * Serves "getImei" on "imei.plugin" with the device identifier from TelephonyManager. It returns
 * null when the phone-state permission is not granted or when the lookup throws; other methods get
 * "".
 */
package app.plugin;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import com.android.flutter.FlutterApp;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class ImeiPlugin extends BasePlugin {
    private static final String CHANNEL_NAME = "imei.plugin";

    private String getAndroidId() {
        // Reads the secure-settings ANDROID_ID through the application context's content resolver.
        return Settings.Secure.getString(FlutterApp.getInstance().getContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    @SuppressLint("HardwareIds")
    public String getImei(Context context) {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // The grant is checked before the identifier is read, so without it the method returns
            // null instead of reaching getDeviceId.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                return null;
            }

            return telephonyManager.getDeviceId();
        } catch (Throwable throwable) {
            // Any throwable is printed and mapped to a null result.
            throwable.printStackTrace();
        }
        return null;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if ("getImei".equals(call.method)) {
            // Uses the application context from FlutterApp, because attachEngine leaves this
            // plugin without an activity.
            final String imei = getImei(FlutterApp.getInstance().getContext());
            if (result != null) {
                result.success(imei);
            }
        } else if (result != null) {
            result.success("");
        }
    }

    public void attachToEngine(FlutterEngine flutterEngine) {
        attachEngine(flutterEngine, CHANNEL_NAME);
    }
}
