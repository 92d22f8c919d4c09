/*
 * Runs an MQTT client inside an Android service and exposes it to callers only through MQTTBinder,
 * which onBind hands out. Callers open a connection with a user id and password, subscribe or
 * unsubscribe per-device topics, and register OnMQTTArrived listeners. The payload of every
 * message arriving on a subscribed topic is passed to each registered listener. The client field
 * is shared between connect and the binder: open closes any existing client before connect
 * replaces it, close sets it to null, and the subscribe methods throw while it is null, so open
 * must come first.
 */
package com.dalroro.smarthome.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class MQTTService extends Service {

    static final String TAG = "MQTTService" ;

    /**
     * The broker URI comes from the mqtt.host system property, with a fixed TCP address used when
     * the property is unset.
     */
    static final String HOST = System.getProperty("mqtt.host", "tcp://push.smarthome.example:1883");
    /**
     * Every subscription made through the binder uses QoS 0.
     */
    static final int QOS = 0;

    MQTTBinder mqttBinder;
    MqttClient client;

    /**
     * A copy-on-write list lets the binder add or remove listeners while messageArrived is
     * iterating it on the client's callback thread, without a ConcurrentModificationException.
     */
    List<OnMQTTArrived> mqttMessages = new CopyOnWriteArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "MQTT SERVICE------>onCreate()");
        // The binder is created once per service instance, so every onBind returns the same
        // object.
        mqttBinder = new MQTTBinder();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return mqttBinder;
    }

    /**
     * Each call builds a new client with a random client id and in-memory persistence, so nothing
     * from an earlier connection is reused. Exceptions, including a failed connect, are only
     * printed, and the client field then holds whatever client was created before the failure.
     */
    public void connect(String uid, String passwd) {
        //获取UUID的String的对象
        String clientId = UUID.randomUUID().toString();
        try {
            //创建MQTT客户端
            client = new MqttClient(HOST, clientId, new MemoryPersistence());
            //MQTT的连接设置
            MqttConnectOptions options = new MqttConnectOptions();
            //设置是否清空session,这里如果设置为false表示服务器会保留客户端的连接记录，这里设置为true表示每次连接到服务器都以新的身份连接
            options.setCleanSession(true);
            //设置连接的用户名
            options.setUserName(uid);
            //设置连接的密码
            options.setPassword(passwd.toCharArray());
            // 设置超时时间 单位为秒
            options.setConnectionTimeout(10);
            // 设置会话心跳时间 单位为秒
            options.setKeepAliveInterval(60);
            // With automatic reconnect on, the client retries by itself after a lost connection,
            // and connectionLost below only logs.
            options.setAutomaticReconnect(true);

            // 设置回调
            client.setCallback(new MqttCallback() {
                //连接丢失时调用
                @Override
                public void connectionLost(Throwable throwable) {
                    System.out.println("connectionLost: " + throwable);
                }

                //publish后会执行到这里
                @Override
                public void deliveryComplete(IMqttDeliveryToken token) {
                    System.out.println("deliveryComplete---------" + token.isComplete());
                }

                //subscribe后得到的消息会执行到这里面
                @Override
                public void messageArrived(String topicName, MqttMessage message) throws Exception {
                    System.out.println("topic:" + topicName);
                    System.out.println("Qos:" + message.getQos());
                    // Each listener gets only the raw payload bytes, not the topic name, so this
                    // call alone does not tell update messages from join messages.
                    for (OnMQTTArrived o : mqttMessages) {
                        o.onArrived(message.getPayload());
                    }
                }
            });

            //连接服务器
            client.connect(options);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Callback for incoming message payloads. Register it with MQTTBinder.addOnMQTTMessage and
     * remove it with removeOnMQTTMessage.
     */
    public interface OnMQTTArrived {
        void onArrived(byte[] msg);
    }


    public class MQTTBinder extends Binder {

        /**
         * Reconnects from scratch: any existing client is disconnected and closed before connect
         * creates a new one. Because the session is clean, earlier subscriptions are not kept and
         * must be made again.
         */
        public void open(String uid, String passwd) {
            if (client != null) {
                close();
            }

            connect(uid, passwd);
        }

        /**
         * The topic is a fixed prefix followed by the device id. A null client means open has not
         * run yet or close has run since.
         */
        public void subscribeUpdate(String deviceId) throws MqttException {
            if (client == null) {
                throw new MqttException(2);
            }

            client.subscribe("/device/value_update/" + deviceId, QOS);
        }

        public void subscribeJoin(String deviceId) throws MqttException {
            if (client == null) {
                throw new MqttException(2);
            }

            client.subscribe("/device/new_device_join/" + deviceId, QOS);
        }

        public void unsubscribeUpdate(String deviceId) throws MqttException {
            if (client == null) {
                throw new MqttException(2);
            }

            client.unsubscribe("/device/value_update/" + deviceId);
        }

        public void unsubscribeJoin(String deviceId) throws MqttException {
            if (client == null) {
                throw new MqttException(2);
            }

            client.unsubscribe("/device/new_device_join/" + deviceId);
        }

        public void addOnMQTTMessage(OnMQTTArrived o) {
            mqttMessages.add(o);
        }

        public void removeOnMQTTMessage(OnMQTTArrived o) {
            mqttMessages.remove(o);
        }

        /**
         * Disconnects only while connected, then closes. The field is set to null even when either
         * call throws, so the next open always builds a new client.
         */
        public void close() {
            if (client != null) {
                try {
                    if (client.isConnected()) {
                        client.disconnect();
                    }
                    client.close();
                } catch (MqttException e) {
                    e.printStackTrace();
                }
                client = null;
            }
        }

    }


}
