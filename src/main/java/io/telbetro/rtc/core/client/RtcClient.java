package io.telbetro.rtc.core.client;

import android.content.Context;
import android.view.View;

/**
 * One call session over an RTC engine, as the app drives it.
 */
public interface RtcClient {
    void join(JoinCallback callback);

    /**
     * Publishes the microphone only.
     */
    void publishAudio();

    /**
     * Publishes the camera and the microphone.
     */
    void publishAll();

    void muteMicrophone(boolean mute);

    void muteCamera(boolean mute);

    void switchCamera();

    void setSpeakerphoneEnabled(boolean enable);

    /**
     * A view showing the local camera for peer; the context must be an Activity.
     */
    View getLocalView(String peer, Context context);

    /**
     * A view showing the video of the remote user peer.
     */
    View getRemoteView(String peer, Context context);

    void leave();

    void destroy();
}
