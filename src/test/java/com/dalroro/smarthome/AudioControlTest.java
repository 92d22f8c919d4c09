/*
 * Checks the home page's speech bridge. After audio_control_req, words fed to SpeechRecognizer
 * come back in an audio_control_rsp with code 0 and the text, and audio_stop_req is answered by
 * audio_stop_rsp. Without RECORD_AUDIO, the request fails with a non-zero code.
 */
package com.dalroro.smarthome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.iflytek.cloud.SpeechRecognizer;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Words are said into the speech stand-in's microphone. */
public class AudioControlTest extends BridgeTest {

    private static final String LISTEN = "{\"typeName\":\"audio_control_req\"}";
    private static final String STOP = "{\"typeName\":\"audio_stop_req\"}";

    @Test
    public void spokenWordsReachThePage() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        WebViewActivity activity = start("home.html");
        // Chinese, English and embedded quotes, so the text must survive JSON escaping on its way
        // to the page.
        for (String words : new String[] {"打开客厅的灯", "turn the heating down", "打开\"阅读\"模式"}) {
            // Clearing the URL list makes indexes 0 and 1 belong to this round. The first message
            // already carries the spoken text, so the reply to audio_control_req comes after
            // speech and not at once.
            page(activity).clear();
            send(activity, LISTEN);
            SpeechRecognizer.speak(words);
            send(activity, STOP);
            List<JSONObject> got = messages(activity);
            assertEquals("audio_control_rsp", got.get(0).getString("typeName"));
            assertEquals(0, got.get(0).getInt("code"));
            assertEquals(words, got.get(0).getJSONObject("data").getString("text"));
            assertEquals("audio_stop_rsp", got.get(1).getString("typeName"));
            assertEquals(0, got.get(1).getInt("code"));
        }
    }

    @Test
    public void listeningFailsWithoutMicrophoneOrWords() throws Exception {
        WebViewActivity activity = start("home.html");
        // RECORD_AUDIO is not granted yet, so listening is refused with this message.
        send(activity, LISTEN);
        JSONObject rsp = messages(activity).get(0);
        assertEquals("audio_control_rsp", rsp.getString("typeName"));
        assertNotEquals(0, rsp.getInt("code"));
        assertEquals("open audio error", rsp.getString("message"));

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Now granted, but nothing is spoken before the stop, so a toast is expected instead of a
        // text.
        send(activity, LISTEN);
        send(activity, STOP);
        assertEquals("您好像没有说话哦，此功能需要录音权限，不要忘记开启哦", ShadowToast.getTextOfLatestToast());
    }
}
