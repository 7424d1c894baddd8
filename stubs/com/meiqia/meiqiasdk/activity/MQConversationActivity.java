// Stand-in for the Meiqia SDK's chat screen: shows the client info it was given and tells the
// lifecycle callback set in MQConfig of each of its lifecycle steps. No chat server is reached.
package com.meiqia.meiqiasdk.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.meiqia.meiqiasdk.callback.MQActivityLifecycleCallback;
import com.meiqia.meiqiasdk.util.MQConfig;

import java.util.Map;

public class MQConversationActivity extends Activity {
    public static final String CLIENT_INFO = "clientInfo";

    private MQActivityLifecycleCallback callback() {
        return MQConfig.getActivityLifecycleCallback();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView info = new TextView(this);
        StringBuilder text = new StringBuilder();
        Map<?, ?> clientInfo = (Map<?, ?>) getIntent().getSerializableExtra(CLIENT_INFO);
        if (clientInfo != null) {
            for (Map.Entry<?, ?> entry : clientInfo.entrySet()) {
                text.append(entry.getKey()).append(": ").append(entry.getValue()).append('\n');
            }
        }
        info.setText(text);
        setContentView(info);
        if (callback() != null) callback().onActivityCreated(this, savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (callback() != null) callback().onActivityStarted(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (callback() != null) callback().onActivityResumed(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (callback() != null) callback().onActivityPaused(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (callback() != null) callback().onActivityStopped(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (callback() != null) callback().onActivitySaveInstanceState(this, outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (callback() != null) callback().onActivityDestroyed(this);
    }
}
