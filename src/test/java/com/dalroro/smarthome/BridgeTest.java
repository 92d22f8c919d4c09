/*
 * Base for the app's Robolectric tests. Before each test, the application gets the binder of an
 * MQTTService built here. Tests then launch WebViewActivity with start(path), call the page's
 * action and message interfaces, and read back what the page received, using the URL list
 * PageShadow records. send and await idle the main looper, so work posted there runs before a test
 * looks.
 */
package com.dalroro.smarthome;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import com.dalroro.smarthome.service.MQTTService;
import com.dalroro.smarthome.util.MainApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

/** Starts the app as its host does, and speaks to its pages through their bridges. */
@RunWith(RobolectricTestRunner.class)
public abstract class BridgeTest {

    /**
     * The prefix of each URL that carries a message into the page. messages() strips it and the
     * closing parenthesis.
     */
    private static final String MESSAGE = "javascript:message.onmessage(";

    protected MainApplication app;
    /**
     * This is the instance the app talks to, which MqttTest inspects by reflection.
     */
    protected MQTTService mqttService;

    /** The host's part: hands the application the binder of the MQTTService it bound. */
    @Before
    public void bindMqttService() {
        app = (MainApplication) RuntimeEnvironment.getApplication();
        // Runs whatever the application posted during its creation, so its service binding is
        // recorded before the test reads it.
        idle();
        Intent intent = new Intent(app, MQTTService.class);
        mqttService = Robolectric.buildService(MQTTService.class, intent).create().get();
        IBinder binder = mqttService.onBind(intent);
        // The first recorded connection is taken to be the app's MQTTService binding. It is handed
        // the binder of this service, so the app and the test share one instance.
        shadowOf(app).getBoundServiceConnections().get(0).onServiceConnected(new ComponentName(app, MQTTService.class), binder);
    }

    protected WebViewActivity start(String path) {
        // Uses the package's launch intent, as a launcher would. A null path is put in too and
        // reaches the activity as a missing value.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(WebViewActivity.class, intent.putExtra("path", path)).setup().get();
    }

    protected static WebViewActivity.Action action(WebViewActivity activity) {
        return (WebViewActivity.Action) shadowOf(activity.mWebView).getJavascriptInterface("action");
    }

    protected static void send(WebViewActivity activity, String json) {
        ((WebViewActivity.Message) shadowOf(activity.mWebView).getJavascriptInterface("message")).send(json);
        idle();
    }

    /**
     * Every URL loaded into the page, in order, unlike lastUrl, which gives only the latest.
     */
    protected static List<String> page(WebViewActivity activity) {
        return ((PageShadow) Shadow.extract(activity.mWebView)).urls;
    }

    protected static String lastUrl(WebViewActivity activity) {
        return shadowOf(activity.mWebView).getLastLoadedUrl();
    }

    /** The messages the page got through message.onmessage, in order. */
    protected static List<JSONObject> messages(WebViewActivity activity) throws Exception {
        List<JSONObject> messages = new ArrayList<>();
        for (String url : page(activity)) {
            if (url.startsWith(MESSAGE)) {
                // The argument is a quoted JSON string, for example "{\"typeName\":\"x\"}".
                // JSONTokener unquotes it to {"typeName":"x"}, which is then parsed. A bare object
                // argument would fail the String cast.
                String text = (String) new JSONTokener(url.substring(MESSAGE.length(), url.length() - 1)).nextValue();
                messages.add(new JSONObject(text));
            }
        }
        return messages;
    }

    /** Waits, a bounded time, until the page's messages meet the condition, and returns them. */
    protected static List<JSONObject> await(WebViewActivity activity, Predicate<List<JSONObject>> until) throws Exception {
        // 500 rounds with 20 ms sleeps wait about ten seconds. Each round idles the main looper,
        // so results posted from background threads reach the page.
        for (int i = 0; i < 500; i++) {
            idle();
            List<JSONObject> messages = messages(activity);
            if (until.test(messages)) {
                return messages;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("page got " + page(activity));
    }

    /** Waits, a bounded time, for the page to get a message of that type. */
    protected static JSONObject await(WebViewActivity activity, String typeName) throws Exception {
        Predicate<JSONObject> ofType = message -> typeName.equals(message.optString("typeName"));
        // Returns the earliest loaded message of that type.
        return await(activity, messages -> messages.stream().anyMatch(ofType)).stream().filter(ofType).findFirst().get();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
