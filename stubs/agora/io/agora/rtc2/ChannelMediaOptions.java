// A plain stand-in for Agora's RTC SDK so the call screen runs on a JVM (the real engine needs
// native code and Agora's cloud service, neither of which can run here).
package io.agora.rtc2;

/** Per-channel options passed to RtcEngine.joinChannel(); the stand-in engine ignores them. */
public class ChannelMediaOptions {
    public boolean autoSubscribeAudio;
    public boolean publishMicrophoneTrack;
    public int clientRoleType;
}
