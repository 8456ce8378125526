// Stand-in for the Sinch SDK's ClientRegistration: where the app would hand over signed
// registration credentials. The stand-in client never asks for them.
package com.sinch.android.rtc;

public interface ClientRegistration {
}
