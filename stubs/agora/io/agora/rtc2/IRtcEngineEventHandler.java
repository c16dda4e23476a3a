// A plain stand-in for Agora's RTC SDK so the call screen runs on a JVM (the real engine needs
// native code and Agora's cloud service, neither of which can run here).
package io.agora.rtc2;

/**
 * Engine events. Every method is empty so a handler overrides only what it needs; the stand-in
 * engine calls onJoinChannelSuccess once joined, and a test may call the rest, to play the other
 * side of a call.
 */
public abstract class IRtcEngineEventHandler {

    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {}

    public void onUserJoined(int uid, int elapsed) {}

    public void onUserOffline(int uid, int reason) {}

    public void onError(int err) {}
}
