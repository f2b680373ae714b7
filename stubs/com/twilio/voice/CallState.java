// Stand-in for Twilio Voice 2.x CallState (see Voice).
package com.twilio.voice;

public enum CallState { CONNECTING, CONNECTED, DISCONNECTED }
