// Stand-in for the Sinch SDK's SinchClient: the connection to the calling service.
package com.sinch.android.rtc;

import com.sinch.android.rtc.calling.CallClient;

public interface SinchClient {

    void setSupportCalling(boolean supportCalling);

    void addSinchClientListener(SinchClientListener listener);

    void start();

    void stopListeningOnActiveConnection();

    void terminate();

    CallClient getCallClient();
}
