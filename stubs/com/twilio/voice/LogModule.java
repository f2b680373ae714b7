// Stand-in for Twilio Voice 2.x LogModule (see Voice): CORE logs registration and records, PJSIP call signalling.
package com.twilio.voice;

public enum LogModule { CORE, PJSIP }
