/*
 * Handles device provisioning for the web page through three requests. route_wifi_req reports the
 * current Wi-Fi SSID and BSSID once a network-state or location-provider broadcast arrives.
 * route_broadcast_req runs an EsptouchTask on a worker thread to send the SSID, BSSID and
 * password, then reports the host that answered. route_response_req connects to that host over
 * TCP, reads one line as the device id and acknowledges it. All replies go through sendJSONObject,
 * which sends to the activity from the latest request and then forgets it.
 */
package com.dalroro.smarthome.staticFiles;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.espressif.iot.esptouch.EsptouchTask;
import com.espressif.iot.esptouch.IEsptouchListener;
import com.espressif.iot.esptouch.IEsptouchResult;
import com.espressif.iot.esptouch.util.ByteUtil;
import com.espressif.iot.esptouch.util.TouchNetUtil;
import com.dalroro.smarthome.WebViewActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;

import org.json.JSONException;
import org.json.JSONObject;

public class RouteDevice implements WebViewActivity.MessageListener {

    /**
     * Set by each request and cleared by sendJSONObject after one reply. Replies that arrive while
     * it is null are dropped.
     */
    WebViewActivity mWebActivity;

    /**
     * One-shot TCP exchange with a device. open connects on a new thread, reads a single line,
     * writes an acknowledgement, reports through the handler, and closes the socket in every case.
     */
    public static class DeviceResponse {

        DeviceHandler mHandler;
        String mHost;
        Socket mSocket;

        public DeviceResponse(String host) {
            mHandler = new DeviceHandler();
            mHost = host;
        }

        public void open() {
            new Thread() {
                @Override
                public void run() {
                    try {
                        // The connect and the blocking read run on this worker thread, not on the
                        // caller's thread.
                        mSocket = new Socket(mHost, 2233);
                        BufferedReader reader = new BufferedReader(new InputStreamReader(mSocket.getInputStream()));
                        String line = reader.readLine();
                        // If the device closes the connection before sending a line, the handler
                        // is never called. Only a line (code 0) or an exception (code 1 with empty
                        // text) reaches it.
                        if (line != null) {
                            mSocket.getOutputStream().write("AT+RESPD:Ok".getBytes());
                            mHandler.onMessage(0, line);
                        }
                    } catch (Exception e) {
                        mHandler.onMessage(1, "");
                        e.printStackTrace();
                    } finally {
                        close();
                    }
                }
            }.start();
        }

        public void setDeviceHandler(DeviceHandler handler) {
            mHandler = handler;
        }

        public void close() {
            try {
                if (mSocket != null) {
                    mSocket.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }


    /**
     * The base handler ignores every message; response swaps in its own handler before calling
     * open.
     */
    public static class DeviceHandler {
        public void onMessage(int code, String message) {

        }
    }

    BroadcastReceiver mReceiver;

    EsptouchTask mEsptouchTask;


    @Override
    public void onMessage(WebViewActivity webActivity, JSONObject jsonObject) {
        if (!jsonObject.has("typeName")) {
            return;
        }

        try {
            String typeName = jsonObject.getString("typeName");
            if ("route_broadcast_req".equals(typeName)) {
                mWebActivity = webActivity;

                final JSONObject data = jsonObject.getJSONObject("data");
                //网络耗时操作，放到线程中进行
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            RouteDevice.this.broadcast(data);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            } else if ("route_wifi_req".equals(typeName)) {
                mWebActivity = webActivity;
                registerWifiReceiver();
            } else if ("route_response_req".equals(typeName)) {
                mWebActivity = webActivity;
                JSONObject data = jsonObject.getJSONObject("data");
                String host = data.getString("host");
                response(host);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


    /**
     * The receiver object is created once and reused. It unregisters itself after its first
     * matching broadcast, so each route_wifi_req registers it again.
     */
    private void registerWifiReceiver() {
        if (mReceiver == null) {
            mReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(final Context context, final Intent intent) {

                    String action = intent.getAction();
                    if (action == null) {
                        return;
                    }
                    WifiManager wifiManager = (WifiManager) context.getApplicationContext().
                            getSystemService(Context.WIFI_SERVICE);
                    switch (action) {
                        case WifiManager.NETWORK_STATE_CHANGED_ACTION:
                        case LocationManager.PROVIDERS_CHANGED_ACTION:
                            WifiInfo info = wifiManager.getConnectionInfo();
                            JSONObject data = new JSONObject();
                            try {
                                // All double quotes are stripped from the SSID, so a value of
                                // "HomeNet" with quotes becomes HomeNet.
                                data.put("ssid", info.getSSID().replace("\"", ""));
                                data.put("bssid", info.getBSSID());
                                RouteDevice.this.sendJSONObject("route_wifi_rsp", 0, data);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            context.unregisterReceiver(this);
                            break;
                    }
                }
            };
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        // From Android P, a change in location providers also triggers a report, because Wi-Fi
        // details there depend on location being enabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        }

        mWebActivity.registerReceiver(mReceiver, filter);

    }


    /**
     * The reply is route_response_rsp. It carries the line that was read as deviceId with code 0,
     * or an empty deviceId with code 1 when the exchange fails.
     */
    public void response(String host) {

        DeviceResponse response = new DeviceResponse(host);
        response.setDeviceHandler(new DeviceHandler() {
            @Override
            public void onMessage(int code, String message) {
                try {
                    JSONObject data = new JSONObject();
                    data.put("deviceId", message);
                    RouteDevice.this.sendJSONObject("route_response_rsp", code, data);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        response.open();

    }


    public void broadcast(JSONObject data) throws JSONException {

        byte[] ssid = ByteUtil.getBytesByString(data.getString("ssid"));
        byte[] bssid = TouchNetUtil.parseBssid2bytes(data.getString("bssid"));
        byte[] pwd = ByteUtil.getBytesByString(data.getString("password"));

        mEsptouchTask = new EsptouchTask(ssid, bssid, pwd, mWebActivity);
        mEsptouchTask.setPackageBroadcast(true);
        mEsptouchTask.setEsptouchListener(new IEsptouchListener() {
            @Override
            public void onEsptouchResultAdded(IEsptouchResult result) {
                // code is 0 on success and 1 otherwise. host and bssid are added only when an
                // address string is returned.
                int code = result.isSuc() ? 0 : 1;
                String hostName = result.getInetAddress().getHostAddress();
                JSONObject data = new JSONObject();
                try {
                    if (hostName != null) {
                        data.put("host", hostName);
                        data.put("bssid", result.getBssid());
                    }
                    RouteDevice.this.sendJSONObject("route_broadcast_rsp", code, data);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // Asks for at most one device result. This runs on the worker thread started in onMessage,
        // not on the UI thread.
        mEsptouchTask.executeForResults(1);

    }

    protected void sendJSONObject(String typeName, int code, JSONObject data) throws JSONException {
        JSONObject response = new JSONObject();
        response.put("typeName", typeName);
        response.put("code", code);
        response.put("data", data);

        // Sends only while the activity is not finishing. mWebActivity is cleared either way, so
        // later results from the same task, receiver or socket are dropped until a new request
        // sets it again.
        if (mWebActivity != null && !mWebActivity.isFinishing()) {
            mWebActivity.sendMessage(response);
        }
        mWebActivity = null;
    }

}
