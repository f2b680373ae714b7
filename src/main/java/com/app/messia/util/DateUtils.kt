/*
 * Turns a millisecond timestamp into a label relative to the device's current day, in the default
 * time zone. Both methods build Calendars for the message, for now and for one day earlier. They
 * then test today, yesterday, the same year and any other year in that order, so the first match
 * wins. getCompleteFormattedDateTime always appends the time. getFormattedTime gives only the time
 * for today, only the localized yesterday text, and a date alone for older days.
 */
package com.app.messia.util

import android.content.Context
import android.text.format.DateFormat
import com.app.messia.R
import java.util.Calendar

object DateUtils {

    val TAG = DateUtils::class.simpleName

    fun getCompleteFormattedDateTime(context: Context, timeInMillis: Long): String {

        val messageTime = Calendar.getInstance()
        messageTime.timeInMillis = timeInMillis

        val now = Calendar.getInstance()

        // The day before now, so that month and year changes are handled
        val yesterday = Calendar.getInstance()
        // add moves across month and year edges: on day 1 of a year, yesterday lands on the last
        // day of the previous year, so a message from then still matches the second branch.
        yesterday.add(Calendar.DAY_OF_YEAR, -1)

        val formattedDate : String

        // Year and day of year are both compared, since day of year alone repeats every year.
        when{
            (now.get(Calendar.YEAR) == messageTime.get(Calendar.YEAR) && now.get(Calendar.DAY_OF_YEAR) == messageTime.get(Calendar.DAY_OF_YEAR)) -> formattedDate = String.format("%s %s", context.getString(R.string.today), DateFormat.format(FormatUtils.h_mm_a, messageTime).toString())

            (yesterday.get(Calendar.YEAR) == messageTime.get(Calendar.YEAR) && yesterday.get(Calendar.DAY_OF_YEAR) == messageTime.get(Calendar.DAY_OF_YEAR)) -> formattedDate = String.format("%s %s", context.getString(R.string.yesterday), DateFormat.format(FormatUtils.h_mm_a, messageTime).toString())

            // Reached by any other day of the current year, later days included.
            now.get(Calendar.YEAR) == messageTime.get(Calendar.YEAR) -> formattedDate = DateFormat.format(FormatUtils.EEE_MMM_d_h_mm_a, messageTime).toString()

            else -> formattedDate = DateFormat.format(FormatUtils.MMM_d_yyyy_h_mm_a, messageTime).toString()
        }

        return formattedDate
    }

    fun getFormattedTime(context: Context, timeInMillis: Long): String {

        val messageTime = Calendar.getInstance()
        messageTime.timeInMillis = timeInMillis

        val now = Calendar.getInstance()

        // The day before now, so that month and year changes are handled
        val yesterday = Calendar.getInstance()
        yesterday.add(Calendar.DAY_OF_YEAR, -1)

        val formattedDate : String

        when{
            (now.get(Calendar.YEAR) == messageTime.get(Calendar.YEAR) && now.get(Calendar.DAY_OF_YEAR) == messageTime.get(Calendar.DAY_OF_YEAR)) -> formattedDate = DateFormat.format(FormatUtils.h_mm_a, messageTime).toString()

            (yesterday.get(Calendar.YEAR) == messageTime.get(Calendar.YEAR) && yesterday.get(Calendar.DAY_OF_YEAR) == messageTime.get(Calendar.DAY_OF_YEAR)) -> formattedDate = context.getString(R.string.yesterday)

            now.get(Calendar.YEAR) == messageTime.get(Calendar.YEAR) -> formattedDate = DateFormat.format(FormatUtils.EEE_MMM_d, messageTime).toString()

            else -> formattedDate = DateFormat.format(FormatUtils.MMM_d_yyyy, messageTime).toString()
        }

        return formattedDate
    }

}
