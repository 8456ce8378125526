// Stand-in for the Sinch SDK's SinchError: why the client failed.
package com.sinch.android.rtc;

public interface SinchError {
}
