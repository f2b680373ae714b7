// Stand-in for Twilio Voice 2.x (com.twilio.voice): not served, and Twilio's cloud cannot be reached.
// Access tokens are "stub-token:<identity>" (issued by the voice-token server stand-in); any other token
// fails with error 20101. A placed or answered call connects at once; when it ends it is recorded, as
// Twilio's cloud would, with the Twilio REST stand-in at system property messia.twilio.api (default
// https://api.twilio.com/): POST 2010-04-01/Accounts/stub/Calls.json, form fields Sid, From, To, Status,
// Duration (seconds), StartTime (RFC 2822). Push data read by handleMessage: twi_message_type
// ("twilio.voice.call" or "twilio.voice.cancel"), twi_call_sid, twi_from, twi_to (e.g. "client:user_3").
package com.twilio.voice;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public final class Voice {

    public enum RegistrationChannel { FCM }

    private static final String TAG = "Voice";
    private static final String TOKEN_PREFIX = "stub-token:";
    private static LogLevel logLevel = LogLevel.ERROR;
    private static final Map<LogModule, LogLevel> moduleLogLevels = new EnumMap<>(LogModule.class);

    private Voice() {
    }

    public static void setLogLevel(LogLevel level) {
        logLevel = level;
    }

    public static void setModuleLogLevel(LogModule module, LogLevel level) {
        moduleLogLevels.put(module, level);
    }

    public static void register(Context context, final String accessToken, RegistrationChannel channel,
                                final String fcmToken, final RegistrationListener listener) {
        final boolean valid = identity(accessToken) != null;
        log(LogModule.CORE, "register " + channel + " valid=" + valid);
        onMain(() -> {
            if (valid) listener.onRegistered(accessToken, fcmToken);
            else listener.onError(new RegistrationException(20101, "Invalid Access Token"), accessToken, fcmToken);
        });
    }

    public static Call call(Context context, String accessToken, Map<String, String> params, Call.Listener listener) {
        String identity = identity(accessToken);
        Call call = new Call("CA" + UUID.randomUUID().toString().replace("-", ""),
                "client:" + identity, "client:" + params.get("to"), listener);
        if (identity == null) call.fail(new CallException(20101, "Invalid Access Token"));
        else call.connect();
        return call;
    }

    /** Returns false when the data is no Twilio call message. */
    public static boolean handleMessage(Context context, Map<String, String> data, MessageListener listener) {
        String type = data.get("twi_message_type");
        String sid = data.get("twi_call_sid");
        boolean invite = "twilio.voice.call".equals(type);
        if (sid == null || !invite && !"twilio.voice.cancel".equals(type)) return false;
        listener.onCallInvite(new CallInvite(sid, data.get("twi_from"), data.get("twi_to"),
                invite ? CallInvite.State.PENDING : CallInvite.State.CANCELED));
        return true;
    }

    private static String identity(String accessToken) {
        return accessToken != null && accessToken.startsWith(TOKEN_PREFIX) && accessToken.length() > TOKEN_PREFIX.length()
                ? accessToken.substring(TOKEN_PREFIX.length()) : null;
    }

    static void onMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    static void log(LogModule module, String message) {
        LogLevel level = moduleLogLevels.containsKey(module) ? moduleLogLevels.get(module) : logLevel;
        if (level.compareTo(LogLevel.INFO) >= 0) Log.i(TAG, module + ": " + message);
    }

    /** Records a call with the Twilio REST stand-in on a worker thread, then runs {@code then} (may be null). */
    static void record(final String sid, final String from, final String to, final String status,
                       final long durationSec, final long startMillis, final Runnable then) {
        new Thread(() -> {
            try {
                String startTime = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).format(new Date(startMillis));
                String body = "Sid=" + URLEncoder.encode(sid, "UTF-8") + "&From=" + URLEncoder.encode(from, "UTF-8")
                        + "&To=" + URLEncoder.encode(to, "UTF-8") + "&Status=" + status + "&Duration=" + durationSec
                        + "&StartTime=" + URLEncoder.encode(startTime, "UTF-8");
                URL url = new URL(System.getProperty("messia.twilio.api", "https://api.twilio.com/") + "2010-04-01/Accounts/stub/Calls.json");
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes("UTF-8"));
                }
                log(LogModule.CORE, "call " + sid + " recorded: HTTP " + connection.getResponseCode());
                connection.disconnect();
            } catch (IOException e) {
                Log.e(TAG, "call " + sid + " not recorded: " + e);
            } finally {
                if (then != null) then.run();
            }
        }).start();
    }
}
