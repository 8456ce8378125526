// Stand-in for the Sinch SDK's Call: one call, and the listeners told about its progress.
package com.sinch.android.rtc.calling;

public interface Call {

    void addCallListener(CallListener listener);

    void hangup();
}
