// Stand-in for Twilio Voice 2.x CallInvite (see Voice): made by Voice.handleMessage from push data.
package com.twilio.voice;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

public class CallInvite implements Parcelable {

    public enum State { PENDING, ACCEPTED, REJECTED, CANCELED }

    private final String callSid;
    private final String from;
    private final String to;
    private State state;

    CallInvite(String callSid, String from, String to, State state) {
        this.callSid = callSid;
        this.from = from;
        this.to = to;
        this.state = state;
    }

    public String getCallSid() {
        return callSid;
    }

    public String getFrom() {
        return from;
    }

    public State getState() {
        return state;
    }

    /**
     * The Call connects on the main thread without any signalling or media in this stub; the SDK
     * sets up the call with the service first.
     */
    public Call accept(Context context, Call.Listener listener) {
        state = State.ACCEPTED;
        Call call = new Call(callSid, from, to, listener);
        call.connect();
        return call;
    }

    /** The caller gets busy, and the call is recorded so. */
    public void reject(Context context) {
        state = State.REJECTED;
        Voice.record(callSid, from, to, "busy", 0, System.currentTimeMillis(), null);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(callSid);
        dest.writeString(from);
        dest.writeString(to);
        dest.writeString(state.name());
    }

    public static final Creator<CallInvite> CREATOR = new Creator<CallInvite>() {
        @Override
        public CallInvite createFromParcel(Parcel in) {
            return new CallInvite(in.readString(), in.readString(), in.readString(), State.valueOf(in.readString()));
        }

        @Override
        public CallInvite[] newArray(int size) {
            return new CallInvite[size];
        }
    };
}
