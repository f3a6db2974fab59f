package io.telbetro.rtc.core.client;

public interface JoinCallback {
    void onSuccess();

    /**
     * @param code the engine's error code
     */
    void onFailed(int code);
}
