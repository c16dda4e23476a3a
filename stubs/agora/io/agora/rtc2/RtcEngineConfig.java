// A plain stand-in for Agora's RTC SDK so the call screen runs on a JVM (the real engine needs
// native code and Agora's cloud service, neither of which can run here).
package io.agora.rtc2;

import android.content.Context;

/** Settings handed to RtcEngine.create(); the stand-in engine doesn't read them. */
public class RtcEngineConfig {
    public Context mContext;
    public String mAppId;
    public IRtcEngineEventHandler mEventHandler;
}
