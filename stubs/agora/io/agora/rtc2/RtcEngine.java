// A plain stand-in for Agora's RTC SDK so the call screen runs on a JVM (the real engine needs
// native code and Agora's cloud service, neither of which can run here).
package io.agora.rtc2;

/**
 * The voice engine CallActivity drives. Every method accepts its arguments, does nothing and
 * returns 0 (success); joinChannel reports the join to the event handler, on a thread of its own,
 * as the engine does once it has joined.
 */
public class RtcEngine {

    private static RtcEngine instance;
    private IRtcEngineEventHandler handler;

    private RtcEngine() {}

    /** Returns the engine for this process, creating it on first use. */
    public static synchronized RtcEngine create(RtcEngineConfig config) {
        if (instance == null) instance = new RtcEngine();
        instance.handler = config.mEventHandler;
        return instance;
    }

    /** Releases the engine; the next create() builds a new one. */
    public static synchronized void destroy() {
        instance = null;
    }

    public int setChannelProfile(int profile) {
        return 0;
    }

    public int enableAudio() {
        return 0;
    }

    public int setDefaultAudioRoutetoSpeakerphone(boolean defaultToSpeaker) {
        return 0;
    }

    public int joinChannel(String token, String channelId, int uid, ChannelMediaOptions options) {
        new Thread(() -> handler.onJoinChannelSuccess(channelId, uid, 0)).start();
        return 0;
    }

    public int muteLocalAudioStream(boolean muted) {
        return 0;
    }

    public int setEnableSpeakerphone(boolean enabled) {
        return 0;
    }

    public int leaveChannel() {
        return 0;
    }
}
