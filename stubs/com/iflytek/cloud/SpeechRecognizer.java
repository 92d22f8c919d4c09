// Stand-in for the cloud speech service library, which no reachable registry serves: see README.
// It hears what is said into its microphone, speak(words), while it listens.
package com.iflytek.cloud;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import org.json.JSONObject;

public class SpeechRecognizer {

    static final int ERROR_NO_UTILITY = 1;
    static final int ERROR_AUDIO_RECORD = 2;
    static final int ERROR_NO_SPEECH = 3;

    private static final StringBuilder microphone = new StringBuilder();

    private final Context context;
    private RecognizerListener listener;

    private SpeechRecognizer(Context context) {
        this.context = context;
    }

    public static SpeechRecognizer createRecognizer(Context context, InitListener listener) {
        listener.onInit(SpeechUtility.getUtility() == null ? ERROR_NO_UTILITY : 0);
        return new SpeechRecognizer(context);
    }

    /** The microphone: words said to the recognizer. */
    public static void speak(String words) {
        synchronized (microphone) {
            microphone.append(words);
        }
    }

    public int startListening(RecognizerListener listener) {
        if (context.checkCallingOrSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            return ERROR_AUDIO_RECORD;
        }
        synchronized (microphone) {
            microphone.setLength(0);
        }
        this.listener = listener;
        listener.onBeginOfSpeech();
        return 0;
    }

    public void stopListening() {
        RecognizerListener heard = listener;
        if (heard == null) {
            return;
        }
        listener = null;
        heard.onEndOfSpeech();
        String words;
        synchronized (microphone) {
            words = microphone.toString();
            microphone.setLength(0);
        }
        if (words.isEmpty()) {
            heard.onError(new SpeechError(ERROR_NO_SPEECH));
        } else {
            // Unlike the library, which recognizes recorded microphone audio through its service,
            // this stub hands back the text given to speak() at once, within stopListening, as one
            // final result.
            heard.onResult(new RecognizerResult("{\"text\":" + JSONObject.quote(words) + "}"), true);
        }
    }
}
