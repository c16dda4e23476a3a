// A plain stand-in for Agora's RTC SDK so the call screen runs on a JVM (the real engine needs
// native code and Agora's cloud service, neither of which can run here).
package io.agora.rtc2;

/** The constant values CallActivity passes to the engine. */
public class Constants {
    private Constants() {}

    public static final int CHANNEL_PROFILE_COMMUNICATION = 0;
    public static final int CLIENT_ROLE_BROADCASTER = 1;
}
