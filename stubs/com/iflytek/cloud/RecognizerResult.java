// Stand-in for the cloud speech service library, which no reachable registry serves: see README.
package com.iflytek.cloud;

public class RecognizerResult {

    private final String json;

    RecognizerResult(String json) {
        this.json = json;
    }

    public String getResultString() {
        return json;
    }
}
