/*
 * Opens the QR-code scanner for the web page and reports the scan back. A control_add_camera
 * message starts QRcodeActivity for a result, passing the page's AddTag as the signboard extra.
 * The result listener installed on the activity then reads the returned CTag. For device, camera,
 * filter or infrared it sends a matching JSON response that carries the scanned text to the
 * remembered activity.
 */
package com.dalroro.smarthome.staticFiles;

import android.content.Intent;

import com.dalroro.smarthome.WebViewActivity;
import com.dalroro.smarthome.activity.QRcodeActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class ControlDevice implements WebViewActivity.MessageListener {

    /**
     * Remembered so that the scan result, which arrives later, is sent to the activity that
     * started the scan.
     */
    WebViewActivity mWebActivity;

    @Override
    public void onMessage(final WebViewActivity webViewActivity, JSONObject jsonObject) {
        if (!jsonObject.has("typeName")) {
            return;
        }

        try {
            mWebActivity = webViewActivity;
            // The listener is installed before typeName is compared, so any message that has a
            // typeName installs it, not only scan requests.
            webViewActivity.setOnResult(new WebViewActivity.OnResultListener() {
                @Override
                public void onResult(int requestCode, int resultCode, Intent data) {
                    // Only results for the request code used below are handled here.
                    if (requestCode == 98347) {
                        // CTag picks the reply. device sends control_add_rsp with qrcode, camera
                        // sends search_camera_res with scanResult, filter sends add_filter with
                        // filterResult, and infrared sends add_infrared with infraredResult. A
                        // null intent, a missing scanResult or any other CTag sends nothing.
                        if (data != null && data.hasExtra("scanResult") && "device".equals(data.getStringExtra("CTag"))) {
                            //处理扫描结果
                            try {
                                final String scanResult = data.getStringExtra("scanResult");
                                JSONObject qrResult = new JSONObject();
                                qrResult.put("qrcode", scanResult);

                                JSONObject response = new JSONObject();
                                response.put("typeName", "control_add_rsp");
                                response.put("code", 0);
                                response.put("data", qrResult);
                                mWebActivity.sendMessage(response);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else if (data != null && data.hasExtra("scanResult") && "camera".equals(data.getStringExtra("CTag"))) {
                            //处理扫描结果
                            try {
                                final String scanResult = data.getStringExtra("scanResult");
                                JSONObject scanData = new JSONObject();
                                scanData.put("scanResult", scanResult);
                                JSONObject response = new JSONObject();
                                response.put("typeName", "search_camera_res");
                                response.put("code", 0);
                                response.put("data", scanData);
                                mWebActivity.sendMessage(response);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else if (data != null && data.hasExtra("scanResult") && "filter".equals(data.getStringExtra("CTag"))) {
                            //处理扫描结果
                            try {
                                final String scanResult = data.getStringExtra("scanResult");
                                JSONObject scanData = new JSONObject();
                                scanData.put("filterResult", scanResult);
                                JSONObject response = new JSONObject();
                                response.put("typeName", "add_filter");
                                response.put("code", 0);
                                response.put("data", scanData);
                                mWebActivity.sendMessage(response);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else if (data != null && data.hasExtra("scanResult") && "infrared".equals(data.getStringExtra("CTag"))) {
                            //处理扫描结果
                            try {
                                final String scanResult = data.getStringExtra("scanResult");
                                JSONObject scanData = new JSONObject();
                                scanData.put("infraredResult", scanResult);
                                JSONObject response = new JSONObject();
                                response.put("typeName", "add_infrared");
                                response.put("code", 0);
                                response.put("data", scanData);
                                mWebActivity.sendMessage(response);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            });

            String typeName = jsonObject.getString("typeName");
            if ("control_add_camera".equals(typeName)) {

                Intent intent = new Intent(webViewActivity, QRcodeActivity.class);
                // getString throws when AddTag is absent. The scanner is then not started, and the
                // exception is caught below without any reply to the page.
                intent.putExtra("signboard", jsonObject.getString("AddTag"));
                webViewActivity.startActivityForResult(intent, 98347);

            }
        } catch (Exception e) {
        }
    }

}
