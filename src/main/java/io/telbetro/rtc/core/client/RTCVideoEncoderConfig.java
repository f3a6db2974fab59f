package io.telbetro.rtc.core.client;

/**
 * Video encoding: width and height in pixels, frame rate, and bitrate in kbps.
 */
public class RTCVideoEncoderConfig {
    public int w;
    public int h;
    public int fps;
    public int br;

    public RTCVideoEncoderConfig(int w, int h, int fps, int br) {
        this.w = w;
        this.h = h;
        this.fps = fps;
        this.br = br;
    }

    public int getW() {
        return w;
    }

    public int getH() {
        return h;
    }

    public int getFps() {
        return fps;
    }

    public int getBr() {
        return br;
    }
}
