/*
 * Covers the home page's Wi-Fi and device-provisioning bridge, with the device acting on the
 * loopback address. route_wifi_req is answered with the current SSID and BSSID after a
 * network-state broadcast. route_broadcast_req sends the network to the device through
 * EsptouchTask and reports the device that replied. route_response_req reads a device id over TCP
 * port 2233 and answers the device.
 */
package com.dalroro.smarthome;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.espressif.iot.esptouch.EsptouchTask;
import com.espressif.iot.esptouch.util.TouchNetUtil;

import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowWifiInfo;

/** The device is played here, on the loopback address. */
public class RouteDeviceTest extends BridgeTest {

    @Test
    public void currentWifiIsSentOnceOnNetworkChange() throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("home-net");
        shadowOf(info).setBSSID("0a:1b:2c:3d:4e:5f");
        // The Wi-Fi manager reports this shadow connection as the current network.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        WebViewActivity activity = start("home.html");
        send(activity, "{\"typeName\":\"route_wifi_req\"}");
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        JSONObject rsp = await(activity, "route_wifi_rsp");
        assertEquals(0, rsp.getInt("code"));
        assertEquals("home-net", rsp.getJSONObject("data").getString("ssid"));
        assertEquals("0a:1b:2c:3d:4e:5f", rsp.getJSONObject("data").getString("bssid"));

        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        idle();
        // A second broadcast adds no message, so the request is answered once.
        assertEquals(1, messages(activity).size());
    }

    @Test
    public void broadcastConfiguresTheDevice() throws Exception {
        WebViewActivity activity = start("home.html");
        String[][] networks = {{"home-net", "0a:1b:2c:3d:4e:5f", "secret", "18:fe:34:00:00:01"},
                               {"office", "66:55:44:33:22:11", "pass word", "18:fe:34:00:00:02"}};
        // Bound where EsptouchTask sends, with a five-second timeout, so a missing request fails
        // instead of hanging.
        try (DatagramSocket device = new DatagramSocket(EsptouchTask.DEVICE_PORT, InetAddress.getLoopbackAddress())) {
            device.setSoTimeout(5000);
            for (String[] network : networks) {
                page(activity).clear();
                send(activity, "{\"typeName\":\"route_broadcast_req\",\"data\":{\"ssid\":\"" + network[0]
                        + "\",\"bssid\":\"" + network[1] + "\",\"password\":\"" + network[2] + "\"}}");
                DatagramPacket request = new DatagramPacket(new byte[256], 256);
                device.receive(request);
                byte[] got = Arrays.copyOf(request.getData(), request.getLength());
                // Layout for "home-net" and "secret": byte 0 is 8, bytes 1 to 8 hold the ssid, 9
                // to 14 the BSSID, byte 15 is 6, and 16 to 21 hold the password. Lengths are read
                // as signed bytes, which holds for these short values.
                int ssidLength = got[0];
                assertEquals(network[0], new String(got, 1, ssidLength, StandardCharsets.UTF_8));
                assertArrayEquals(TouchNetUtil.parseBssid2bytes(network[1]), Arrays.copyOfRange(got, 1 + ssidLength, 7 + ssidLength));
                assertEquals(network[2], new String(got, 8 + ssidLength, got[7 + ssidLength], StandardCharsets.UTF_8));

                byte[] reply = TouchNetUtil.parseBssid2bytes(network[3]);
                // The device answers the sender with its own six BSSID bytes. The page gets the
                // reply's address as host and those bytes formatted back as bssid.
                device.send(new DatagramPacket(reply, 6, request.getSocketAddress()));
                JSONObject rsp = await(activity, "route_broadcast_rsp");
                assertEquals(0, rsp.getInt("code"));
                assertEquals("127.0.0.1", rsp.getJSONObject("data").getString("host"));
                assertEquals(network[3], rsp.getJSONObject("data").getString("bssid"));
            }
        }
    }

    @Test
    public void deviceResponseIsAnswered() throws Exception {
        WebViewActivity activity = start("home.html");
        String request = "{\"typeName\":\"route_response_req\",\"data\":{\"host\":\"127.0.0.1\"}}";
        // Backlog of one on loopback port 2233, where the app connects to the host named in the
        // request.
        try (ServerSocket device = new ServerSocket(2233, 1, InetAddress.getLoopbackAddress())) {
            device.setSoTimeout(5000);
            send(activity, request);
            // The test writes the id as one line. readAllBytes reads until end of stream, so the
            // app must send its answer and then close the socket.
            try (Socket app = device.accept(); InputStream answer = app.getInputStream()) {
                app.getOutputStream().write("dev-42\n".getBytes());
                assertEquals("AT+RESPD:Ok", new String(answer.readAllBytes()));
            }
            JSONObject rsp = await(activity, "route_response_rsp");
            assertEquals(0, rsp.getInt("code"));
            assertEquals("dev-42", rsp.getJSONObject("data").getString("deviceId"));
        }

        page(activity).clear();
        // The server socket is closed now, so the same request fails with code 1 and an empty
        // deviceId.
        send(activity, request);
        JSONObject rsp = await(activity, "route_response_rsp");
        assertEquals(1, rsp.getInt("code"));
        assertTrue(rsp.getJSONObject("data").getString("deviceId").isEmpty());
    }
}
