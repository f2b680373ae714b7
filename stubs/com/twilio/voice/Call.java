// Stand-in for Twilio Voice 2.x Call (see Voice): connects at once, records itself when it ends.
package com.twilio.voice;

import android.os.SystemClock;

public class Call {

    public interface Listener {
        void onConnectFailure(Call call, CallException callException);

        void onConnected(Call call);

        void onDisconnected(Call call, CallException callException);
    }

    private final String sid;
    private final String from;
    private final String to;
    private final Listener listener;
    private final long startMillis = System.currentTimeMillis();
    private volatile CallState state = CallState.CONNECTING;
    private volatile boolean muted;
    private long connectedAt;

    Call(String sid, String from, String to, Listener listener) {
        this.sid = sid;
        this.from = from;
        this.to = to;
        this.listener = listener;
    }

    public CallState getState() {
        return state;
    }

    public boolean isMuted() {
        return muted;
    }

    /**
     * Only the flag is stored in this stub and no audio is affected; the SDK stops sending
     * microphone audio while muted.
     */
    public void mute(boolean mute) {
        muted = mute;
    }

    /** Ends the call; a call that never connected is recorded as canceled. onDisconnected follows the record. */
    public synchronized void disconnect() {
        if (state == CallState.DISCONNECTED) return;
        boolean connected = state == CallState.CONNECTED;
        long duration = connected ? (SystemClock.elapsedRealtime() - connectedAt) / 1000 : 0;
        state = CallState.DISCONNECTED;
        Voice.log(LogModule.PJSIP, "call " + sid + " disconnected after " + duration + " s");
        Voice.record(sid, from, to, connected ? "completed" : "canceled", duration, startMillis,
                () -> Voice.onMain(() -> listener.onDisconnected(this, null)));
    }

    void connect() {
        Voice.onMain(() -> {
            synchronized (this) {
                if (state != CallState.CONNECTING) return;
                state = CallState.CONNECTED;
                connectedAt = SystemClock.elapsedRealtime();
            }
            Voice.log(LogModule.PJSIP, "call " + sid + " connected: " + from + " -> " + to);
            listener.onConnected(this);
        });
    }

    void fail(CallException exception) {
        Voice.onMain(() -> {
            state = CallState.DISCONNECTED;
            listener.onConnectFailure(this, exception);
        });
    }
}
