/*
 * Runs the quick-start flow: one client joins, creates a microphone and a camera track and
 * publishes both. A second client joins with the same token and is subscribed to both tracks, then
 * both clients leave and QNRTC is deinitialised. Callbacks only run when runCallbacks drains the
 * main looper, so every assertion follows a call to it.
 */
package example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.qiniu.droid.rtc.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The README's quick start: one client publishes a microphone and a camera, a second one in the room gets them. */
@RunWith(RobolectricTestRunner.class)
public class QuickStartExample {

    /** Prints and keeps what a client hears; callbacks arrive on the main thread. */
    static class Events extends ClientEvents {
        final String name;
        final List<QNRemoteTrack> subscribed = new ArrayList<>();
        /**
         * Last connection state reported, null until the first callback.
         */
        QNConnectionState state;

        Events(String name) {
            this.name = name;
        }

        @Override
        public void onConnectionStateChanged(QNConnectionState state, QNConnectionDisconnectedInfo info) {
            System.out.println(name + ": " + state);
            this.state = state;
        }

        @Override
        public void onSubscribed(String userId, List<QNRemoteAudioTrack> audio, List<QNRemoteVideoTrack> video) {
            System.out.println(name + ": subscribed to " + userId + " audio " + audio + " video " + video);
            subscribed.addAll(audio);
            subscribed.addAll(video);
        }
    }

    /**
     * Drains the main looper so queued client callbacks fire before the next step.
     */
    static void runCallbacks() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void twoClientsInOneRoom() {
        // The second init argument prints each audio route change.
        QNRTC.init(RuntimeEnvironment.getApplication(), device -> System.out.println("audio route: " + device));
        Events alice = new Events("alice");
        QNRTCClient client = QNRTC.createClient(alice);
        client.join("room-token");
        runCallbacks();

        QNMicrophoneAudioTrack microphone = QNRTC.createMicrophoneAudioTrack();
        QNCameraVideoTrack camera = QNRTC.createCameraVideoTrack();
        System.out.println("created " + microphone + " " + camera);
        // Publishing happens before bob joins, so bob is subscribed to both tracks as soon as his
        // join completes.
        client.publish(new QNPublishResultCallback() {
            @Override
            public void onPublished() {
                System.out.println("alice: published " + client.getPublishedTracks());
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                System.out.println("alice: publish failed " + errorCode + " " + errorMessage);
            }
        }, microphone, camera);
        Events bob = new Events("bob");
        QNRTCClient second = QNRTC.createClient(bob);
        second.join("room-token");
        runCallbacks();

        assertEquals(QNConnectionState.CONNECTED, alice.state);
        assertEquals(2, bob.subscribed.size());
        for (QNRemoteTrack track : bob.subscribed) {
            assertTrue(track.isSubscribed());
        }
        client.leave();
        second.leave();
        runCallbacks();
        QNRTC.deinit();
        System.out.println("deinit done");
        // DISCONNECTED was recorded by the leave callbacks drained before deinit.
        assertEquals(QNConnectionState.DISCONNECTED, alice.state);
    }
}
