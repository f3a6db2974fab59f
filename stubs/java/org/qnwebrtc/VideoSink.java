// Stand-in for the media engine's Java layer (frame consumer interface).
package org.qnwebrtc;

/** Receives video frames. */
public interface VideoSink {
    void onFrame(VideoFrame frame);
}
