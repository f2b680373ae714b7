/*
 * Formats times for display by parsing RFC 2822 date strings into readable text or epoch
 * milliseconds, and by turning a self-destruct timer length in seconds into a sentence or a short
 * label. The pattern strings are shared fields. Each parsing method builds new SimpleDateFormat
 * objects with the default locale on every call, so calls share no formatter state.
 */
package com.app.messia.util

import android.content.Context
import android.util.Log
import com.app.messia.R
import java.text.SimpleDateFormat
import java.util.Locale

/*-------------Time utils ---------------*/
object FormatUtils {

    val h_mm_a = "h:mm a"
    val d_MMM_yyyy_h_mm_a = "d MMM yyyy, h:mm a"
    /**
     * Both parsers apply this pattern with the default locale, so the weekday and month names in
     * the input are read in that locale.
     */
    val RFC_2822 = "EEE, dd MMM yyyy HH:mm:ss Z"
    val MMM_d_yyyy = "MMM d yyyy"
    val EEE_MMM_d = "EEE, MMM d"

    val EEE_MMM_d_h_mm_a = "EEE, MMM d, h:mm a"
    val MMM_d_yyyy_h_mm_a = "MMM d yyyy, h:mm a"


    /*Converts an RFC 2822 date string to d MMM yyyy, h:mm a call time*/
    fun getFormattedCallTime(rfc2822String: String): String {
        try {
            val inputFormat = SimpleDateFormat(RFC_2822, Locale.getDefault())
            val callTime = inputFormat.parse(rfc2822String)
            var sdf = SimpleDateFormat(d_MMM_yyyy_h_mm_a, Locale.getDefault())
            // Formatting uses the formatter's default time zone, so the parsed offset is converted
            // to the device's zone.
            val callTimeInTimeZone = sdf.format(callTime)

            return callTimeInTimeZone
        } catch (e: java.lang.Exception) {
            Log.e(TAG, "Error in getFormattedCallTime() : ${e.message}")
            return ""
        }
    }

    /**
     * Returns epoch milliseconds, or Long.MIN_VALUE when parsing fails, which callers can test
     * for.
     */
    fun getTimeStamp(rfc2822String: String): Long {
        return try {
            // Convert the RFC 2822 time string to a long timestamp
            val format = SimpleDateFormat(RFC_2822, Locale.getDefault())
            format.parse(rfc2822String).time
        } catch (e: Exception) {
            // Handle any exceptions that may occur during the conversion
            Long.MIN_VALUE
        }
    }

    /**
     * Only exact values give a sentence: any count below 60, or exactly 60, 3600, 86400 or 604800.
     * Inputs such as 90 or 7200 return an empty string.
     */
    fun getFormattedTime(context: Context, sec: Int): String {

        // Zero is not treated as disabled: it falls to the sec < 60 branch and reads as 0 seconds.
        if (sec < 0) {
            return "_username_ ${context.getString(R.string.disabled_the_self_destruct_timer)}"

        } else if (sec == 1) {
            return "_username_ ${context.getString(R.string.set_the_self_destruct_timer_to)} 1 ${context.getString(R.string.second)}"

        } else if (sec < 60) {

            return "_username_ ${context.getString(R.string.set_the_self_destruct_timer_to)} $sec ${context.getString(R.string.seconds)}"

        } else if (sec == 60) {

            return "_username_ ${context.getString(R.string.set_the_self_destruct_timer_to)} 1 ${context.getString(R.string.minute)}"

        } else if (sec == 60 * 60) {

            return "_username_ ${context.getString(R.string.set_the_self_destruct_timer_to)} 1 ${context.getString(R.string.hour)}"

        } else if (sec == 24 * 60 * 60) {

            return "_username_ ${context.getString(R.string.set_the_self_destruct_timer_to)} 1 ${context.getString(R.string.day)}"

        } else if (sec == 7 * 24 * 60 * 60) {

            return "_username_ ${context.getString(R.string.set_the_self_destruct_timer_to)} 1 ${context.getString(R.string.week)}"

        }


        return ""
    }


    /**
     * Uses the same ranges as getFormattedTime, so 45 gives 45s, 0 gives 0s and 120 gives an empty
     * string.
     */
    fun getFormattedShortTime(sec: Int): String {

        if (sec < 0) {
            return ""

        } else if (sec < 60) {

            return "${sec}s"

        } else if (sec == 60) {

            return "1m"

        } else if (sec == 60 * 60) {

            return "1h"

        } else if (sec == 24 * 60 * 60) {

            return "1d"

        } else if (sec == 7 * 24 * 60 * 60) {

            return "1w"

        }


        return ""
    }

}
