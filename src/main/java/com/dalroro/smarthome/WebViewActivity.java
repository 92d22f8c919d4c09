/*
 * Hosts one local HTML page from the app assets in a WebView and bridges it to native code in both
 * directions. The page calls in through two script objects: "action" to push, replace or close
 * pages, and "message" to hand JSON to the static listener list. Native code calls out by loading
 * "javascript:" URLs: message.onmessage for listener replies and MQTT traffic, action.onresult for
 * results from pushed pages, and getVersion on navigation. Each page is its own activity instance,
 * and pages that were pushed return results through onActivityResult with request code 0. An MQTT
 * listener is attached once the application binder exists and is removed in onDestroy.
 */
package com.dalroro.smarthome;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.RequiresApi;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.dalroro.smarthome.service.MQTTService;
import com.dalroro.smarthome.staticFiles.AudioControl;
import com.dalroro.smarthome.staticFiles.ControlDevice;
import com.dalroro.smarthome.staticFiles.MQTTMessage;
import com.dalroro.smarthome.staticFiles.MessageDialog;
import com.dalroro.smarthome.staticFiles.RouteDevice;
import com.dalroro.smarthome.util.MainApplication;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewActivity extends Activity {
    /**
     * Static, so every activity instance shares the same five listeners, and each message from any
     * page goes to all of them in the order they are added below.
     */
    protected static final List<MessageListener> mMessages = new ArrayList<>();

    static {
        mMessages.add(new RouteDevice());
        mMessages.add(new ControlDevice());
        mMessages.add(new MessageDialog());
        mMessages.add(new AudioControl());
        mMessages.add(new MQTTMessage());
    }

    /**
     * Handlers receive the activity so they can call back into it, for example through sendMessage
     * or setLoginTime.
     */
    public interface MessageListener {
        void onMessage(WebViewActivity webViewActivity, JSONObject jSONObject);
    }

    protected WebView mWebView;
    protected String mPath = "file:///android_asset/index.html";
    Handler handler = new Handler();
    MQTTService.OnMQTTArrived mMqttMessage = new MQTTService.OnMQTTArrived() {
        @Override
        @RequiresApi(api = Build.VERSION_CODES.KITKAT)
        public void onArrived(byte[] message) {
            // The payload is raw bytes, so it is Base64-encoded to travel as a JSON string; the
            // page must decode it before use.
            JSONObject data = new JSONObject();
            String msg = Base64.encodeToString(message, Base64.DEFAULT);
            try {
                data.put("typeName", "mqtt_arrived");
                data.put("message", msg);
                WebViewActivity.this.sendMessage(data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Boxed so that null means "not read from preferences yet"; getLoginTime loads it lazily.
     */
    protected Long mLoginTime;
    /**
     * Default listener does nothing, so results for request codes other than 0 are dropped unless
     * setOnResult installs another listener.
     */
    OnResultListener mOnResultListener = new OnResultListener();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String path = getIntent().getStringExtra("path");
        if (path != null) {
            this.mPath = "file:///android_asset/" + path;
        }
        System.out.println(this.mPath);
        this.mWebView = new WebView(this);
        WebSettings webSettings = this.mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDatabasePath(getApplicationContext().getDir("database", MODE_PRIVATE).getPath());
        webSettings.setDomStorageEnabled(true);
        webSettings.setGeolocationEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        setContentView(this.mWebView);
        // Exposes Action as window.action and Message as window.message to page scripts.
        this.mWebView.addJavascriptInterface(new Action(), "action");
        this.mWebView.addJavascriptInterface(new Message(), "message");
        this.mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every link navigation pushes the app version to the page; returning false lets
                // the WebView load the URL itself.
                WebViewActivity.this.getVersion();
                return false;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Toast.makeText(WebViewActivity.this, "Oh no! " + description, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
            }

            @Override
            public void onPageFinished(WebView view, String url) {
            }
        });
        this.mWebView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Consuming the long press stops the WebView from running its default long-press
                // handling.
                return true;
            }
        });
        this.mWebView.loadUrl(this.mPath);
        // Runtime permissions exist only from API 23, and only the home page asks for them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && this.mPath.indexOf("home.html") > -1) {
            checkPermission();
        }
        addMQTTListener();
    }

    // Retries until the MQTT service binder is available
    protected void addMQTTListener() {
        MQTTService.MQTTBinder binder = MainApplication.getInstance().getMqttBinder();
        // A missing binder is retried every 20 ms; onDestroy clears the handler, so polling stops
        // with the activity.
        if (binder == null) {
            this.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    WebViewActivity.this.addMQTTListener();
                }
            }, 20L);
        } else {
            binder.addOnMQTTMessage(this.mMqttMessage);
        }
    }

    public void setLoginTime(long loginTime) {
        // commit writes synchronously, so the value is stored before the field is updated.
        getSharedPreferences("smart_home_conf", MODE_PRIVATE).edit().putLong("login_time", loginTime).commit();
        this.mLoginTime = loginTime;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Stops at the first denied permission, so one toast appears at most; an empty results
        // array shows nothing.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Toast.makeText(this, "请打开请求的权限", Toast.LENGTH_SHORT).show();
                }
                return;
            }
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    public void checkPermission() {
        String[] permissions = {"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CAMERA", "android.permission.ACCESS_WIFI_STATE", "android.permission.ACCESS_NETWORK_STATE", "android.permission.CHANGE_WIFI_MULTICAST_STATE", "android.permission.CHANGE_WIFI_STATE", "android.permission.RECORD_AUDIO"};
        List<String> permissionList = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(permission);
            }
        }
        // Only permissions not yet granted are requested, and no dialog appears when all are held.
        if (permissionList.size() > 0) {
            requestPermissions(permissionList.toArray(new String[0]), 102);
        }
    }

    public long getLoginTime() {
        if (this.mLoginTime == null) {
            // Falls back to 0 when no login time was ever saved.
            this.mLoginTime = getSharedPreferences("smart_home_conf", MODE_PRIVATE).getLong("login_time", 0L);
        }
        return this.mLoginTime;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 is the one Action.push uses; any other code comes from native screens and
        // goes to mOnResultListener.
        if (requestCode != 0) {
            this.mOnResultListener.onResult(requestCode, resultCode, data);
        } else {
            // A child page closed without an explicit result (for example by the back button) has
            // no "message" extra, so the page is not notified.
            if (data == null || !data.hasExtra("message")) {
                return;
            }
            String message = data.getStringExtra("message");
            // quote turns the message into a JavaScript string literal; a child calling
            // result("5", "ok") makes this page run action.onresult(5, "ok").
            this.mWebView.loadUrl("javascript:action.onresult(" + resultCode + ", " + JSONObject.quote(message) + ")");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes any pending addMQTTListener retry so it cannot attach a listener after
        // destruction.
        this.handler.removeCallbacksAndMessages(null);
        MQTTService.MQTTBinder binder = MainApplication.getInstance().getMqttBinder();
        if (binder != null) {
            binder.removeOnMQTTMessage(this.mMqttMessage);
        }
    }

    public void setOnResult(OnResultListener onResult) {
        this.mOnResultListener = onResult;
    }

    public void sendMessage(JSONObject message) {
        final String msg = String.valueOf(message);
        // JavascriptInterface calls and MQTT callbacks may arrive off the main thread, while
        // WebView calls must run on it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The JSON is passed as a quoted string, so page scripts receive text and must
                // parse it themselves.
                WebViewActivity.this.mWebView.loadUrl("javascript:message.onmessage(" + JSONObject.quote(msg) + ")");
            }
        });
    }

    public void getVersion() {
        try {
            PackageManager manager = getApplicationContext().getPackageManager();
            PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
            JSONObject data = new JSONObject();
            data.put("typeName", "version");
            data.put("version", info.versionName);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    WebViewActivity.this.mWebView.loadUrl("javascript:getVersion('" + data + "')");
                }
            });
        } catch (PackageManager.NameNotFoundException | JSONException e) {
            e.printStackTrace();
        }
    }

    public class Action {
        @JavascriptInterface
        public void push(String path) {
            // Opens the page in a new stacked instance with request code 0, so its result returns
            // here through onActivityResult.
            Intent intent = new Intent(WebViewActivity.this.mWebView.getContext(), WebViewActivity.class);
            intent.putExtra("path", path);
            WebViewActivity.this.startActivityForResult(intent, 0);
        }

        @JavascriptInterface
        public void finish(String path) {
            // Reaching the home page this way records the current time as the login time.
            if (path.indexOf("home.html") > -1) {
                WebViewActivity.this.setLoginTime(new Date().getTime());
            }
            Intent intent = new Intent(WebViewActivity.this.mWebView.getContext(), WebViewActivity.class);
            intent.putExtra("path", path);
            // NEW_TASK together with CLEAR_TASK discards every existing activity in the task, so
            // the new page becomes the only one.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            WebViewActivity.this.startActivity(intent);
        }

        @JavascriptInterface
        public void pop() {
            Intent intent = new Intent(WebViewActivity.this, WebViewActivity.class);
            // An empty message still counts as a message extra, so the parent runs
            // action.onresult(-1, "") with RESULT_OK.
            intent.putExtra("message", "");
            WebViewActivity.this.setResult(RESULT_OK, intent);
            WebViewActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // finish must run on the main thread, and this interface method may be called
                    // from a WebView background thread.
                    WebViewActivity.this.finish();
                }
            });
        }

        @JavascriptInterface
        public void result(final String code, String message) {
            Intent intent = new Intent(WebViewActivity.this, WebViewActivity.class);
            intent.putExtra("message", message);
            // code must be a decimal integer string; anything else makes parseInt throw and the
            // page is not closed.
            WebViewActivity.this.setResult(Integer.parseInt(code), intent);
            WebViewActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    WebViewActivity.this.finish();
                }
            });
        }
    }

    public class Message {
        @JavascriptInterface
        public void send(String message) {
            try {
                JSONObject data = new JSONObject(message);
                // A body that is not valid JSON is logged and reaches no listener.
                for (MessageListener messageListener : WebViewActivity.mMessages) {
                    messageListener.onMessage(WebViewActivity.this, data);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public static class OnResultListener {
        public void onResult(int requestCode, int resultCode, Intent data) {
        }
    }
}
