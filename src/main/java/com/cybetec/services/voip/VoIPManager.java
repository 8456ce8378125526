/*
 * Wraps a Sinch client to place outbound phone calls and report call state to one
 * CallChangeListener. The client is built for the production host with calling enabled; start runs
 * it and stop terminates it. callPhone asks for audio permissions first and dials only once they
 * are granted. At most one call is tracked in currentCall, which the call callbacks and hangUp
 * clear.
 */
package com.cybetec.services.voip;

import android.content.Context;

import com.cybetec.MagazineActivity;
import com.cybetec.NewManager;
import com.cybetec.util.device.PermissionsChecker;
import com.sinch.android.rtc.ClientRegistration;
import com.sinch.android.rtc.PushPair;
import com.sinch.android.rtc.Sinch;
import com.sinch.android.rtc.SinchClient;
import com.sinch.android.rtc.SinchClientListener;
import com.sinch.android.rtc.SinchError;
import com.sinch.android.rtc.calling.Call;
import com.sinch.android.rtc.calling.CallListener;

import java.util.List;

public class VoIPManager {
  private SinchClient sinchClient;
  private Call currentCall;
  private CallChangeListener listener;

  private static final String PRODUCTION = "clientapi.sinch.com";
  private static final String SANDBOX = "sandbox.sinch.com";

  public VoIPManager(Context context, String applicationKey, String applicationSecret, String userId) {
    sinchClient = Sinch.getSinchClientBuilder().context(context)
          .applicationKey(applicationKey)
          .applicationSecret(applicationSecret)
          .environmentHost(PRODUCTION)
          .userId(userId).build();
    sinchClient.setSupportCalling(true);
  }

  /**
   * Every client callback is a no-op, so client failures and credential requests get no handling
   * here.
   */
  public void start() {
    sinchClient.addSinchClientListener(new SinchClientListener() {
      @Override
      public void onClientFailed(SinchClient client, SinchError error) {}

      @Override
      public void onClientStarted(SinchClient client) {}

      @Override
      public void onClientStopped(SinchClient client) {}

      @Override
      public void onLogMessage(int level, String area, String message) {}

      @Override
      public void onRegistrationCredentialsRequired(SinchClient client, ClientRegistration cr) {}
    });
    sinchClient.start();
  }

  public void stop() {
    sinchClient.stopListeningOnActiveConnection();
    sinchClient.terminate();
  }

  /**
   * The listener is stored before the permission check, so it replaces any earlier listener even
   * when permission is denied and no call is made.
   */
  public void callPhone(final String phoneNumber, CallChangeListener listener) {
    this.listener = listener;

    NewManager.getInstance().getContext().checkPermission(new MagazineActivity.PermissionCallback() {
      @Override
      public void onFinished(boolean granted) {
        if (granted) {
          callPhoneAllowed(phoneNumber);
        }
      }
    }, PermissionsChecker.RECORD_AUDIO, PermissionsChecker.MODIFY_AUDIO_SETTINGS);
  }

  private void callPhoneAllowed(String phoneNumber) {
    // A second dial while a call is tracked is ignored rather than replacing that call.
    if (currentCall != null) return;

    currentCall = sinchClient.getCallClient().callPhoneNumber(phoneNumber);
    currentCall.addCallListener(new CallListener() {
      @Override
      public void onCallEstablished(Call call) {
        if (listener != null) {
          listener.onCallEstablished();
        }
      }

      @Override
      public void onCallEnded(Call call) {
        endCurrentCall();
      }

      @Override
      public void onCallProgressing(Call call) {}

      @Override
      public void onShouldSendPushNotification(Call call, List<PushPair> push) {}
    });
    // Notified right after dialing and before the call is established, so the listener sees the
    // new call at once.
    if (listener != null) {
      listener.onCallChanged(currentCall);
    }
  }

  /**
   * Clears the call locally after hanging up; when onCallEnded later fires, endCurrentCall finds
   * currentCall null and does not notify the listener a second time.
   */
  public void hangUp() {
    if (currentCall != null) {
      currentCall.hangup();
      endCurrentCall();
    }
  }

  private void endCurrentCall() {
    if (currentCall != null) {
      currentCall = null;
      if (listener != null) {
        listener.onCallChanged(null);
      }
    }
  }

  public boolean inCall() {
    return currentCall != null;
  }

  public interface CallChangeListener {
    void onCallEstablished();
    void onCallChanged(Call currentCall);
  }
}
