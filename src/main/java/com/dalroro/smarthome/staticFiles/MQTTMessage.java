/*
 * Routes mqtt_open, mqtt_subscribe and mqtt_unsubscribe messages from the web page to the MQTT
 * service binder held by the application object. A message is dropped if it lacks typeName or if
 * no binder is available. Any JSON or MQTT exception is printed rather than reported back to the
 * page.
 */
package com.dalroro.smarthome.staticFiles;

import android.content.SharedPreferences;

import com.dalroro.smarthome.WebViewActivity;
import com.dalroro.smarthome.service.MQTTService;
import com.dalroro.smarthome.util.MainApplication;

import org.json.JSONObject;

public class MQTTMessage implements WebViewActivity.MessageListener {

    private SharedPreferences sharedPreferences;

    @Override
    public void onMessage(WebViewActivity webViewActivity, JSONObject jsonObject) {

        // The binder is fetched again for each message, so a binder that becomes available later
        // is used from the next message on.
        MQTTService.MQTTBinder mqttBinder = MainApplication.getInstance().getMqttBinder();
        if (!jsonObject.has("typeName")) {
            return;
        }

        if (mqttBinder == null) {
            return;
        }

        try {
            String typeName = jsonObject.getString("typeName");
            if (typeName.equals("mqtt_open")) {
                String uid = jsonObject.getString("uid");
                String pwd = jsonObject.getString("pwd");
                System.out.println("Uid: " + uid);
                // Opening closes any earlier connection first, so the page must subscribe again
                // after each mqtt_open.
                mqttBinder.open(uid, pwd);
            } else if (typeName.equals("mqtt_subscribe")) {
                String deviceId = jsonObject.getString("deviceId");
                String action = jsonObject.getString("action");
                // Any action other than join, whether update, another value or an empty string,
                // uses the value-update topic.
                if ("join".equals(action)) {
                    mqttBinder.subscribeJoin(deviceId);
                } else {
                    mqttBinder.subscribeUpdate(deviceId);
                }
            } else if (typeName.equals("mqtt_unsubscribe")) {
                String deviceId = jsonObject.getString("deviceId");
                String action = jsonObject.getString("action");
                if ("join".equals(action)) {
                    mqttBinder.unsubscribeJoin(deviceId);
                } else {
                    mqttBinder.unsubscribeUpdate(deviceId);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
