/*
 * Drives QR scanning from the home page. A control_add_camera request with an AddTag starts
 * QRcodeActivity for result 98347. The test feeds synthetic NV21 frames to the QR view's camera.
 * The decoded text returns to the page under a message type and data key chosen by the tag. It
 * also covers the dark-scene tip and a scanner that has no camera.
 */
package com.dalroro.smarthome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.Camera;

import com.dalroro.smarthome.activity.QRcodeActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;

import cn.bingoogolapple.qrcode.core.QRCodeView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** The camera is played here: the test hands the QR view its preview frames. */
public class ControlDeviceTest extends BridgeTest {

    private static final String TOO_DARK = "环境过暗，请打开闪光灯";

    /**
     * Sends the scan request with this tag and builds the started scanner from its intent, as
     * Android would.
     */
    private QRcodeActivity scan(WebViewActivity activity, String tag) {
        send(activity, "{\"typeName\":\"control_add_camera\",\"AddTag\":\"" + tag + "\"}");
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(98347, started.requestCode);
        return Robolectric.buildActivity(QRcodeActivity.class, started.intent).setup().get();
    }

    /** A camera frame, NV21 at the camera's preview size, of one luminance with the QR code of text in its middle. */
    private static void frame(QRcodeActivity scanner, int luminance, String text) throws Exception {
        // The view's camera is read by reflection. It stays null when opening failed, so callers
        // grant CAMERA first.
        Camera camera = ReflectionHelpers.getField(scanner.findViewById(R.id.qr_code_view), "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // NV21 is a w*h luminance plane followed by w*h/2 bytes of interleaved chroma. For
        // example, 640 by 480 gives 307200 + 153600 = 460800 bytes.
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(nv21, (byte) luminance);
        if (text != null) {
            // A 240 by 240 code is drawn black on white into the luminance plane at offset (100,
            // 100). This needs a preview at least 340 pixels wide and high.
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
            for (int y = 0; y < 240; y++) {
                for (int x = 0; x < 240; x++) {
                    nv21[(y + 100) * size.width + x + 100] = (byte) (code.get(x, y) ? 0 : 255);
                }
            }
        }
        // The callback runs synchronously, so the view has decoded the frame when this returns.
        shadowOf(camera).invokePreviewCallback(nv21);
    }

    @Test
    public void scannedCodeReachesThePageByTag() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        WebViewActivity activity = start("home.html");
        // Each row holds a tag, the expected message type and the data key holding the text.
        // "other" expects no message at all.
        String[][] tags = {{"device", "control_add_rsp", "qrcode"}, {"camera", "search_camera_res", "scanResult"},
                           {"filter", "add_filter", "filterResult"}, {"infrared", "add_infrared", "infraredResult"}, {"other"}};
        for (String[] tag : tags) {
            QRcodeActivity scanner = scan(activity, tag[0]);
            frame(scanner, 255, "code of " + tag[0]);
            // A decoded frame finishes the scanner at once.
            assertTrue(scanner.isFinishing());
            // Cleared after scanning, so only messages caused by the delivered result are counted.
            page(activity).clear();
            shadowOf(activity).receiveResult(scanner.getIntent(), shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
            if (tag.length == 1) {
                assertTrue(messages(activity).isEmpty());
            } else {
                JSONObject rsp = messages(activity).get(0);
                assertEquals(tag[1], rsp.getString("typeName"));
                assertEquals(0, rsp.getInt("code"));
                assertEquals("code of " + tag[0], rsp.getJSONObject("data").getString(tag[2]));
            }
        }
    }

    @Test
    public void darkFramesShowTheFlashTipOnce() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        QRcodeActivity scanner = scan(start("home.html"), "device");
        QRCodeView view = scanner.findViewById(R.id.qr_code_view);
        // Luminance 10 is below the view's dark threshold of 60. Two dark frames must still leave
        // the tip in the text only once.
        frame(scanner, 10, null);
        frame(scanner, 10, null);
        String tip = view.getScanBoxView().getTipText();
        assertEquals(tip.indexOf(TOO_DARK), tip.lastIndexOf(TOO_DARK));
        assertTrue(tip.contains(TOO_DARK));
        // A bright frame with no code clears the tip, and the scanner keeps running.
        frame(scanner, 200, null);
        assertFalse(view.getScanBoxView().getTipText().contains(TOO_DARK));
        assertFalse(scanner.isFinishing());
    }

    @Test
    public void scanScreenWithoutCameraStaysUntilReturn() {
        // CAMERA is not granted, so opening the camera fails. The activity logs this under the tag
        // "MainActivity" and stays open until its return button is clicked.
        QRcodeActivity scanner = scan(start("home.html"), "device");
        assertTrue(ShadowLog.getLogsForTag("MainActivity").stream().anyMatch(log -> log.msg.equals("打开相机出错")));
        assertFalse(scanner.isFinishing());
        scanner.findViewById(R.id.return_btn).performClick();
        assertTrue(scanner.isFinishing());
    }
}
