// Stand-in for the Meiqia SDK's MQManager (a chat service no registry serves): it only keeps
// whether the chat service is open.
package com.meiqia.core;

import android.content.Context;

public class MQManager {
    private static MQManager instance;
    private boolean serviceOpen;

    public static synchronized MQManager getInstance(Context context) {
        if (instance == null) {
            instance = new MQManager();
        }
        return instance;
    }

    public void openMeiqiaService() {
        serviceOpen = true;
    }

    public void closeMeiqiaService() {
        serviceOpen = false;
    }

    public boolean isServiceOpen() {
        return serviceOpen;
    }
}
