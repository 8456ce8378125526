// Stand-in for the Sinch SDK's CallClient: places calls.
package com.sinch.android.rtc.calling;

public interface CallClient {

    Call callPhoneNumber(String phoneNumber);
}
