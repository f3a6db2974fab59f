// Stand-in for the TRTC SDK (video view). A renderer: a frame layout holding the added view.
package com.tencent.rtmp.ui;

import android.content.Context;
import android.view.TextureView;
import android.widget.FrameLayout;

/** Hosts the view that video is drawn into. */
public class TXCloudVideoView extends FrameLayout {

    private TextureView videoView;

    public TXCloudVideoView(Context context) {
        super(context);
    }

    /** Replaces the view video is drawn into. */
    public void addVideoView(TextureView view) {
        removeAllViews();
        videoView = view;
        addView(view);
    }

    public TextureView getVideoView() {
        return videoView;
    }
}
