// Stand-in for the cloud speech service library, which no reachable registry serves: see README.
package com.iflytek.cloud;

public class SpeechError extends Exception {

    SpeechError(int code) {
        super("speech error " + code);
    }
}
