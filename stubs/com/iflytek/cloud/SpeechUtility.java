// Stand-in for the cloud speech service library, which no reachable registry serves: see README.
package com.iflytek.cloud;

import android.content.Context;

public class SpeechUtility {

    private static SpeechUtility utility;

    final Context context;
    final String params;

    private SpeechUtility(Context context, String params) {
        this.context = context;
        this.params = params;
    }

    public static synchronized SpeechUtility createUtility(Context context, String params) {
        utility = new SpeechUtility(context, params);
        return utility;
    }

    static synchronized SpeechUtility getUtility() {
        return utility;
    }
}
