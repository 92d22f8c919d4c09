// Stand-in for the smart-config library, which no reachable registry serves: see README.
package com.espressif.iot.esptouch;

public interface IEsptouchListener {
    void onEsptouchResultAdded(IEsptouchResult result);
}
