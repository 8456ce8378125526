// Stand-in for the Sinch SDK's Sinch: there is no Sinch service here. A started client fails
// (onClientFailed), and a call to a phone number can't be connected: it ends (onCallEnded) right
// after it is placed. Reports arrive on the main thread after the call that caused them returns.
package com.sinch.android.rtc;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.sinch.android.rtc.calling.Call;
import com.sinch.android.rtc.calling.CallClient;
import com.sinch.android.rtc.calling.CallListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Sinch {

    private static final String TAG = "Sinch";
    private Sinch() {
    }

    private static void post(Runnable report) {
        new Handler(Looper.getMainLooper()).post(report);
    }

    public static SinchClientBuilder getSinchClientBuilder() {
        return new SinchClientBuilder();
    }

    static class OfflineClient implements SinchClient, CallClient {
        private final String mName;
        private final List<SinchClientListener> mListeners = new CopyOnWriteArrayList<>();

        OfflineClient(String name) {
            mName = name;
        }

        @Override
        public void setSupportCalling(boolean supportCalling) {
            // Calls are always allowed to be placed; none connects.
        }

        @Override
        public void addSinchClientListener(SinchClientListener listener) {
            mListeners.add(listener);
        }

        @Override
        public void start() {
            Log.w(TAG, "client " + mName + ": calling service not available");
            post(new Runnable() {
                @Override
                public void run() {
                    SinchError error = new SinchError() {
                    };
                    for (SinchClientListener listener : mListeners) {
                        listener.onClientFailed(OfflineClient.this, error);
                    }
                }
            });
        }

        @Override
        public void stopListeningOnActiveConnection() {
            // No connection is ever open.
        }

        @Override
        public void terminate() {
            mListeners.clear();
        }

        @Override
        public CallClient getCallClient() {
            return this;
        }

        @Override
        public Call callPhoneNumber(String phoneNumber) {
            Log.w(TAG, "call to " + phoneNumber + " not connected: calling service not available");
            final OfflineCall call = new OfflineCall();
            post(new Runnable() {
                @Override
                public void run() {
                    call.end();
                }
            });
            return call;
        }
    }

    private static class OfflineCall implements Call {
        private final List<CallListener> mListeners = new CopyOnWriteArrayList<>();
        private boolean mEnded;

        @Override
        public void addCallListener(CallListener listener) {
            mListeners.add(listener);
        }

        @Override
        public void hangup() {
            end();
        }

        void end() {
            if (mEnded) {
                return;
            }
            mEnded = true;
            for (CallListener listener : mListeners) {
                listener.onCallEnded(this);
            }
        }
    }
}
