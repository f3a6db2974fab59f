package rtc.sdk.internal.engine.media.video;

import com.qiniu.droid.rtc.QNVideoFrameListener;

import org.qnwebrtc.VideoFrame;
import org.qnwebrtc.VideoSink;

/**
 * Passes each decoded frame of a track to its render target and to the app's frame listener.
 * After release, frames are dropped.
 */
public class VideoFrameDispatcher implements VideoSink {

    public VideoSink mTarget;
    public QNVideoFrameListener mFrameListener;
    public boolean mReleased;

    public synchronized void setTarget(VideoSink target) {
        mTarget = target;
    }

    public synchronized void setVideoFrameListener(QNVideoFrameListener listener) {
        mFrameListener = listener;
    }

    @Override
    public synchronized void onFrame(VideoFrame frame) {
        if (mReleased) {
            return;
        }
        if (mTarget != null) {
            mTarget.onFrame(frame);
        }
        if (mFrameListener != null) {
            mFrameListener.onFrameAvailable(frame);
        }
    }

    public synchronized void release() {
        mReleased = true;
        mTarget = null;
        mFrameListener = null;
    }
}
