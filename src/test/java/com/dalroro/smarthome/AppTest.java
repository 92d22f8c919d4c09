/*
 * Drives WebViewActivity through the BridgeTest helpers. The tests cover the start page and its
 * two JavaScript interfaces, pushing and popping pages with results sent back as action.onresult
 * calls, replacing the task with another page, the version reply when a link is followed,
 * permission requests on the home page, and the message_show dialog. Each test starts an activity
 * with start(path), acts through an interface or callback, and then checks the URLs the WebView
 * loaded.
 */
package com.dalroro.smarthome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalroro.smarthome.service.MQTTService;
import com.dalroro.smarthome.staticFiles.MessageDialog;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class AppTest extends BridgeTest {

    /** The app's start: `mvn test -Dtest=AppTest#start` runs it under Robolectric. */
    @Test
    public void start() throws Exception {
        // A null path goes in as the "path" extra, and the index page is expected, so no path
        // means index.html.
        WebViewActivity activity = start(null);
        assertEquals("file:///android_asset/index.html", lastUrl(activity));
        assertTrue(shadowOf(activity.mWebView).getJavascriptInterface("action") instanceof WebViewActivity.Action);
        assertTrue(shadowOf(activity.mWebView).getJavascriptInterface("message") instanceof WebViewActivity.Message);
        // The shadow application records services started from any context, so this only shows
        // that something started MQTTService during launch.
        assertEquals(MQTTService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Opening an asset throws IOException if it is not packaged, so opening and closing each
        // one proves the three files ship with the app.
        for (String page : new String[] {"index.html", "home.html", "bridge.js"}) {
            app.getAssets().open(page).close();
        }
    }

    @Test
    public void navigatesBetweenPages() {
        WebViewActivity parent = start(null);
        action(parent).push("index.html");
        ShadowActivity.IntentForResult pushed = shadowOf(parent).getNextStartedActivityForResult();
        assertEquals(0, pushed.requestCode);
        // The child is built from the pushed intent, so it goes through the same launch path as a
        // first page and reads its path from that intent.
        WebViewActivity child = Robolectric.buildActivity(WebViewActivity.class, pushed.intent).setup().get();
        assertEquals("file:///android_asset/index.html", lastUrl(child));
        // The string is JSON-escaped into the JavaScript call: done "now" becomes "done \"now\""
        // in the page, which the Java literal doubles again. The code 5 goes in bare, as a number.
        action(child).result("5", "done \"now\"");
        assertEquals("javascript:action.onresult(5, \"done \\\"now\\\"\")", returnTo(parent, pushed, child));

        action(parent).push("index.html");
        pushed = shadowOf(parent).getNextStartedActivityForResult();
        child = Robolectric.buildActivity(WebViewActivity.class, pushed.intent).setup().get();
        // A pop without a result reaches the parent as code -1 and an empty string.
        action(child).pop();
        assertEquals("javascript:action.onresult(-1, \"\")", returnTo(parent, pushed, child));

        // This is taken before finish, so the new page's login time must be no earlier than the
        // request.
        long before = System.currentTimeMillis();
        action(parent).finish("home.html");
        Intent home = shadowOf(parent).getNextStartedActivity();
        // Both flags mean home.html replaces the whole task instead of being stacked on the
        // current page.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, home.getFlags());
        WebViewActivity homePage = Robolectric.buildActivity(WebViewActivity.class, home).setup().get();
        assertEquals("file:///android_asset/home.html", lastUrl(homePage));
        assertTrue(homePage.getLoginTime() >= before);
    }

    /**
     * Idles so the child's finish takes effect, then hands its result code and intent to the
     * parent as Android would. It returns the URL the parent loaded in answer.
     */
    private static String returnTo(WebViewActivity parent, ShadowActivity.IntentForResult pushed, WebViewActivity child) {
        idle();
        assertTrue(child.isFinishing());
        shadowOf(parent).receiveResult(pushed.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        return lastUrl(parent);
    }

    @Test
    public void followedLinkSendsTheVersion() {
        WebViewActivity activity = start("home.html");
        // Following the home page link makes the activity answer with a getVersion call carrying a
        // version message as a quoted JSON string.
        shadowOf(activity.mWebView).getWebViewClient().shouldOverrideUrlLoading(activity.mWebView, "file:///android_asset/home.html");
        assertEquals("javascript:getVersion('{\"typeName\":\"version\",\"version\":\"1.0\"}')", lastUrl(activity));
    }

    @Test
    public void homePageAsksForMissingPermissions() {
        // The index page asks for no permissions.
        assertNull(shadowOf(start(null)).getLastRequestedPermission());
        // CAMERA is granted before the home page starts, so the home page leaves it out of its
        // request and asks for RECORD_AUDIO under request code 102.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        WebViewActivity home = start("home.html");
        ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        assertEquals(102, request.requestCode);
        List<String> asked = Arrays.asList(request.requestedPermissions);
        assertTrue(asked.contains(Manifest.permission.RECORD_AUDIO));
        assertFalse(asked.contains(Manifest.permission.CAMERA));

        // Results that are all granted show no toast. A result with a denied entry shows the toast
        // checked below.
        home.onRequestPermissionsResult(102, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertNull(ShadowToast.getLatestToast());
        home.onRequestPermissionsResult(102, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals("请打开请求的权限", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void messageShowOpensTheDialog() {
        WebViewActivity activity = start(null);
        // message_show without data starts nothing. With a title and content, it starts the
        // dialog, whose content view's first child shows the content text.
        send(activity, "{\"typeName\":\"message_show\"}");
        assertNull(shadowOf(activity).getNextStartedActivity());

        send(activity, "{\"typeName\":\"message_show\",\"data\":{\"title\":\"Door\",\"content\":\"The door is open\"}}");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        MessageDialog.MessageDialogActivity dialog =
                Robolectric.buildActivity(MessageDialog.MessageDialogActivity.class, intent).setup().get();
        assertEquals("Door", dialog.getTitle().toString());
        ViewGroup content = dialog.findViewById(android.R.id.content);
        assertEquals("The door is open", ((TextView) content.getChildAt(0)).getText().toString());
    }
}
