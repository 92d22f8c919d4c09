// Stand-in for the cloud speech service library, which no reachable registry serves: see README.
package com.iflytek.cloud;

public interface InitListener {
    void onInit(int code);
}
