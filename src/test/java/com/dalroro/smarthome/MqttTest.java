/*
 * Runs the page's MQTT bridge against the broker at the mqtt.host system property. mqtt_open logs
 * in with uid and pwd. mqtt_subscribe and mqtt_unsubscribe name a deviceId and an action. Payloads
 * that a separate client, logged in as bob, publishes to the matching topics come back as
 * mqtt_arrived messages. The page's URL list is never cleared within a test, so each arrivals list
 * is cumulative.
 */
package com.dalroro.smarthome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/** Needs the broker that .ci/broker starts. */
public class MqttTest extends BridgeTest {

    private static final String OPEN_ALICE = "{\"typeName\":\"mqtt_open\",\"uid\":\"alice\",\"pwd\":\"alice-pw\"}";
    private static final String OPEN_BOB = "{\"typeName\":\"mqtt_open\",\"uid\":\"bob\",\"pwd\":\"bob-pw\"}";

    /**
     * Also used to take over the app's session by reusing its client id.
     */
    private static MqttClient connectBob(String clientId) throws Exception {
        MqttClient client = new MqttClient(System.getProperty("mqtt.host"), clientId, new MemoryPersistence());
        MqttConnectOptions options = new MqttConnectOptions();
        options.setUserName("bob");
        options.setPassword("bob-pw".toCharArray());
        client.connect(options);
        return client;
    }

    /**
     * Each call uses a fresh generated id, so publishers do not push one another or the app off
     * the broker. Messages are QoS 1 and not retained, so a subscription made after a publish does
     * not get it.
     */
    private static void publish(String topic, String... payloads) throws Exception {
        MqttClient publisher = connectBob(MqttClient.generateClientId());
        for (String payload : payloads) {
            publisher.publish(topic, payload.getBytes(), 1, false);
        }
        publisher.disconnect();
        publisher.close();
    }

    /**
     * For example, ("subscribe", "lamp1", "join") gives
     * {"typeName":"mqtt_subscribe","deviceId":"lamp1","action":"join"}. The tests pair join with
     * /device/new_device_join/<id> and update with /device/value_update/<id>.
     */
    private static String subscription(String type, String deviceId, String action) {
        return "{\"typeName\":\"mqtt_" + type + "\",\"deviceId\":\"" + deviceId + "\",\"action\":\"" + action + "\"}";
    }

    private static String payload(JSONObject message) {
        // The payload arrives Base64-encoded in the message field. A missing field decodes to an
        // empty payload.
        return new String(Base64.decode(message.optString("message"), 0));
    }

    /** Waits for the page to get this payload, and returns every payload it got. */
    private static List<String> arrivals(WebViewActivity activity, String last) throws Exception {
        List<String> payloads = new ArrayList<>();
        for (JSONObject message : await(activity, messages -> messages.stream().anyMatch(m -> last.equals(payload(m))))) {
            assertEquals("mqtt_arrived", message.getString("typeName"));
            payloads.add(payload(message));
        }
        return payloads;
    }

    @Test
    public void subscribedTopicsReachThePageUntilUnsubscribed() throws Exception {
        WebViewActivity activity = start("home.html");
        send(activity, OPEN_ALICE);
        send(activity, subscription("subscribe", "lamp1", "join"));
        send(activity, subscription("subscribe", "lamp1", "update"));
        publish("/device/new_device_join/lamp1", "joined");
        publish("/device/value_update/lamp1", "on", "off");
        // Order follows publishing order across two publishers, as the broker delivers it.
        assertEquals(List.of("joined", "on", "off"), arrivals(activity, "off"));

        send(activity, subscription("unsubscribe", "lamp1", "join"));
        publish("/device/new_device_join/lamp1", "joined again");
        publish("/device/value_update/lamp1", "dim");
        // "joined again" is missing because the join topic was dropped, while updates still
        // arrive.
        assertEquals(List.of("joined", "on", "off", "dim"), arrivals(activity, "dim"));

        send(activity, subscription("unsubscribe", "lamp1", "update"));
        send(activity, subscription("subscribe", "lamp2", "update"));
        publish("/device/value_update/lamp1", "bright");
        publish("/device/value_update/lamp2", "ready");
        // lamp1 updates stopped after unsubscribing, so only lamp2's "ready" is added.
        assertEquals(List.of("joined", "on", "off", "dim", "ready"), arrivals(activity, "ready"));
    }

    @Test
    public void nothingIsSubscribedWithoutAnOpenSession() throws Exception {
        WebViewActivity activity = start("home.html");
        send(activity, subscription("subscribe", "fan1", "update"));
        send(activity, "{\"typeName\":\"mqtt_open\",\"uid\":\"alice\",\"pwd\":\"wrong\"}");
        send(activity, subscription("subscribe", "fan1", "update"));
        // Neither subscription reached the broker, one sent before any open and one after a failed
        // login. This payload is not retained, so the later session never sees it.
        publish("/device/value_update/fan1", "refused");

        send(activity, OPEN_ALICE);
        send(activity, subscription("subscribe", "fan2", "update"));
        // The fan1 subscriptions made before the good open are not replayed, so only fan2 arrives.
        publish("/device/value_update/fan1", "not subscribed");
        publish("/device/value_update/fan2", "subscribed");
        assertEquals(List.of("subscribed"), arrivals(activity, "subscribed"));
    }

    @Test
    public void openingAgainClosesTheFirstSession() throws Exception {
        WebViewActivity activity = start("home.html");
        send(activity, OPEN_ALICE);
        send(activity, subscription("subscribe", "door1", "update"));
        send(activity, OPEN_BOB);
        send(activity, subscription("subscribe", "door2", "update"));
        publish("/device/value_update/door1", "first session");
        publish("/device/value_update/door2", "second session");
        // Opening as bob drops alice's session along with its door1 subscription.
        assertEquals(List.of("second session"), arrivals(activity, "second session"));
    }

    @Test
    public void openingAgainWhileReconnectingStopsTheFirstClient() throws Exception {
        WebViewActivity activity = start("home.html");
        send(activity, OPEN_ALICE);
        MqttClient first = ReflectionHelpers.getField(mqttService, "client");
        // Another client with the same id takes the session; the first loses it and retries after a second.
        MqttClient other = connectBob(first.getClientId());
        // Waits up to about five seconds for the broker to drop the first client.
        for (int i = 0; i < 250 && first.isConnected(); i++) {
            Thread.sleep(20);
        }
        send(activity, OPEN_BOB);
        // This wait is longer than the one-second retry. The other client keeps its session only
        // if the reopen stopped the first client from reconnecting with the same id.
        Thread.sleep(2500);
        assertTrue(other.isConnected());
        other.disconnect();
        other.close();
    }
}
