package rtc.sdk.internal.core.client;

/**
 * Marks the room client API that QNRTCClient offers.
 */
public interface RTCClientApi {
}
