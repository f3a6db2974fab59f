package com.qiniu.droid.rtc;

import java.util.Map;

/**
 * Result of QNRTCClient's start/update/stopMediaRelay.
 */
public interface QNMediaRelayResultCallback {
    /**
     * @param stateMap the relay state of each destination room, keyed by room name
     */
    void onResult(Map<String, QNMediaRelayState> stateMap);

    void onError(int errorCode, String description);
}
