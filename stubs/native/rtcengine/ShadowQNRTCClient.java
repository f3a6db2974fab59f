/*
 * Stand-in for the native methods of QNRTCClient, over the in-process Engine.
 */
package rtcengine;

import com.qiniu.droid.rtc.QNConnectionState;
import com.qiniu.droid.rtc.QNRTCClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = QNRTCClient.class, isInAndroidSdk = false)
public class ShadowQNRTCClient {

    @Implementation
    protected static void nativeJoin(long nativeClient, String token, String roomExtra) {
        Engine.join(nativeClient, token, roomExtra);
    }

    @Implementation
    protected static void nativeLeave(long nativeClient) {
        Engine.leave(nativeClient);
    }

    @Implementation
    protected static void nativeDestroy(long nativeClient) {
        Engine.destroyClient(nativeClient);
    }

    @Implementation
    protected static QNConnectionState nativeGetConnectionState(long nativeClient) {
        Engine.Client client = Engine.client(nativeClient);
        return client != null ? client.state : QNConnectionState.DISCONNECTED;
    }
}
