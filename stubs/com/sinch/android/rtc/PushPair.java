// Stand-in for the Sinch SDK's PushPair: a callee's push payload. The stand-in never sends pushes.
package com.sinch.android.rtc;

public interface PushPair {
}
