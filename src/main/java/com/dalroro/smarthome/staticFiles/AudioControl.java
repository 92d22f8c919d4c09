/*
 * Handles speech input for the web page. An audio_control_req message starts the speech recognizer
 * and an audio_stop_req message stops it. Recognition results are wrapped as audio_control_rsp
 * JSON and sent back through the WebViewActivity that sent the most recent message. Requests and
 * toasts are both posted to a Handler, so they run on the looper of the thread that built this
 * object. The recognizer is static and created on the first request, so every instance shares it.
 */
package com.dalroro.smarthome.staticFiles;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.dalroro.smarthome.WebViewActivity;
import com.dalroro.smarthome.util.MainApplication;

import org.json.JSONException;
import org.json.JSONObject;

public class AudioControl implements WebViewActivity.MessageListener {

    /**
     * Overwritten on every onMessage, so results and errors go to whichever activity sent the
     * latest message.
     */
    WebViewActivity mWebActivity;

    // 语音听写对象
    private static SpeechRecognizer mIat;

    private RecognizerListener mRecognizerListener = new RecognizerListener() {
        @Override
        public void onVolumeChanged(int i, byte[] bytes) {

        }

        @Override
        public void onBeginOfSpeech() {
            showTip("开始说话");
        }

        @Override
        public void onEndOfSpeech() {
            showTip("结束说话");
        }

        @Override
        public void onResult(RecognizerResult recognizerResult, boolean isLast) {
            // isLast is not checked, so each partial or final result becomes its own response and
            // one utterance can produce several messages to the page.
            String response = recognizerResult.getResultString();
            try {
                JSONObject audio_rsp = new JSONObject();
                audio_rsp.put("typeName", "audio_control_rsp");
                // The result string is parsed and nested under data. If it is not valid JSON, the
                // JSONException skips the send and only the log line below runs.
                audio_rsp.put("data", new JSONObject(response));
                audio_rsp.put("code", 0);
                mWebActivity.sendMessage(audio_rsp);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Log.v("aaa", response);
        }

        @Override
        public void onError(SpeechError speechError) {
            // Every recognizer error shows this same tip, whatever its error code.
            showTip("您好像没有说话哦，此功能需要录音权限，不要忘记开启哦");
        }

        @Override
        public void onEvent(int i, int i1, int i2, Bundle bundle) {

        }
    };

    /**
     * 初始化监听器。
     */
    private InitListener mInitListener = new InitListener() {
        @Override
        public void onInit(int code) {
            Log.d("error", "SpeechRecognizer init() code = " + code);
            // A non-zero init code is only logged, and request goes on using the recognizer.
            if (code != 0) {
                Log.v("error", "初始化失败，错误码：" + code + ",请点击网址https://www.xfyun.cn/document/error-code查询解决方案");
            }
        }
    };

    Handler handler = new Handler();

    @Override
    public void onMessage(WebViewActivity webViewActivity, JSONObject jsonObject) {
        mWebActivity = webViewActivity;

        handler.post(new Runnable() {
            @Override
            public void run() {
                request(jsonObject);
            }
        });
    }

    private void request(JSONObject jsonObject) {

        // The recognizer is created with the first activity seen, and later activities reuse it.
        if (mIat == null) {
            mIat = SpeechRecognizer.createRecognizer(mWebActivity, mInitListener);
        }

        if (jsonObject.has("typeName")) {
            try {
                String typeName = jsonObject.getString("typeName");
                if ("audio_control_req".equals(typeName)) {
                    int ret = mIat.startListening(mRecognizerListener);
                    // Only a non-zero start code is reported right away. When listening starts,
                    // the reply comes later from onResult.
                    if (ret != 0) {
                        JSONObject response = new JSONObject();
                        response.put("typeName", "audio_control_rsp");
                        response.put("code", ret);
                        response.put("message", "open audio error");
                        mWebActivity.sendMessage(response);
                    }
                } else if ("audio_stop_req".equals(typeName)) {
                    mIat.stopListening();
                    JSONObject response = new JSONObject();
                    response.put("typeName", "audio_stop_rsp");
                    response.put("code", 0);
                    mWebActivity.sendMessage(response);
                }
            } catch (Exception e) {

            }
        }
    }

    private void showTip(final String str) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainApplication.getInstance(), str, Toast.LENGTH_SHORT).show();
            }
        });
    }

}
