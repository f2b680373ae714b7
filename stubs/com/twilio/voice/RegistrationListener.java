// Stand-in for Twilio Voice 2.x RegistrationListener (see Voice): called on the main looper.
package com.twilio.voice;

public interface RegistrationListener {
    void onRegistered(String accessToken, String fcmToken);

    void onError(RegistrationException registrationException, String accessToken, String fcmToken);
}
