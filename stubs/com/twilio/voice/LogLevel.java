// Stand-in for Twilio Voice 2.x LogLevel (see Voice): INFO and above log call events.
package com.twilio.voice;

public enum LogLevel { OFF, ERROR, INFO, ALL }
