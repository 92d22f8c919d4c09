/*
 * Initialises the iFlytek speech SDK with the app id resource, stores itself as a static singleton
 * and binds MQTTService. The binder arrives asynchronously through MQTTConnection, so
 * getMqttBinder returns null until onServiceConnected has run.
 */
package com.dalroro.smarthome.util;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.iflytek.cloud.SpeechUtility;
import com.dalroro.smarthome.R;
import com.dalroro.smarthome.service.MQTTService;

public class MainApplication extends Application {

    protected static MainApplication INSTANCE;
    MQTTService.MQTTBinder binder;

    @Override
    public void onCreate() {
        // 设置你申请的应用appid
        SpeechUtility.createUtility(MainApplication.this, "appid=" + getString(R.string.app_id));
        super.onCreate();
        INSTANCE = this;
        // BIND_AUTO_CREATE creates the service if it is not already running.
        bindService(new Intent(this, MQTTService.class),
                new MQTTConnection(), BIND_AUTO_CREATE);
    }

    public MQTTService.MQTTBinder getMqttBinder() {
        return binder;
    }

    /**
     * Null until onCreate has assigned INSTANCE.
     */
    public static MainApplication getInstance() {
        return INSTANCE;
    }

    // Keeps the binder of the bound MQTT service
    private class MQTTConnection implements ServiceConnection {
        public void onServiceConnected(ComponentName name, IBinder boundService) {
            // Get MQTT binding
            binder = (MQTTService.MQTTBinder)boundService;
        }

        /**
         * The binder field keeps its last value after a disconnect.
         */
        public void onServiceDisconnected(ComponentName name) {
        }
    }
}
