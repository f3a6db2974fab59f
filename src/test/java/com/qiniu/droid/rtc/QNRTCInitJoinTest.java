/*
 * Checks the shortest startup path: QNRTC.init with an audio-route listener reports the
 * speakerphone as the first route, and a client that joins a room ends in CONNECTED, both in its
 * last state callback and in getConnectionState. Callbacks are posted to the main looper, so the
 * test idles it before asserting, and tearDown deinitialises QNRTC.
 */
package com.qiniu.droid.rtc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.qiniu.droid.rtc.model.QNAudioDevice;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QNRTCInitJoinTest {

    @After
    public void tearDown() {
        QNRTC.deinit();
    }

    @Test
    public void initRoutesAudioAndJoinConnects() {
        Application app = RuntimeEnvironment.getApplication();
        List<QNAudioDevice> routes = new ArrayList<>();
        QNRTC.init(app, routes::add);
        List<QNConnectionState> states = new ArrayList<>();
        QNRTCClient client = QNRTC.createClient(new ClientEvents() {
            @Override
            public void onConnectionStateChanged(QNConnectionState state, QNConnectionDisconnectedInfo info) {
                states.add(state);
            }
        });

        client.join("room-token");
        // Runs the queued route and connection callbacks.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(QNAudioDevice.SPEAKER_PHONE, routes.get(0));
        // Only the final state is checked, so the sequence that leads to CONNECTED is left open.
        assertEquals(QNConnectionState.CONNECTED, states.get(states.size() - 1));
        assertEquals(QNConnectionState.CONNECTED, client.getConnectionState());
    }
}
