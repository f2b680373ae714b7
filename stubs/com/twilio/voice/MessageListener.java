// Stand-in for Twilio Voice 2.x MessageListener (see Voice): Voice.handleMessage calls it on the caller's thread.
package com.twilio.voice;

public interface MessageListener {
    void onCallInvite(CallInvite callInvite);
}
