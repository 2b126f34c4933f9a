/*
 * Converts between millisecond timestamps and display text using fixed day-month-year patterns, a
 * resource-defined time pattern, a 12-hour clock and relative "ago" phrases. Each call builds its
 * own SimpleDateFormat. formatDate and parseDate share the "dd MMMM yyyy" pattern in the default
 * locale, so one reads back what the other writes.
 */
package app.dialog

import android.annotation.SuppressLint
import android.content.Context
import com.lorronia.notificationmanager.R
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

fun formatUpdateDate(updateDate: String): String {
    val formatter = SimpleDateFormat("dd MMM yyyy", Locale.getDefault())
    // Parses with the legacy Date(String) constructor, which throws on text it cannot read, then
    // writes the day, abbreviated month and year.
    return formatter.format(Date(updateDate))
}

@Suppress("SimpleDateFormat", "DEPRECATION")
fun formatDate(time: Long?): String {
    // Any exception while formatting, including one for a null time, is caught and yields an empty
    // string.
    try {
        val df = SimpleDateFormat("dd MMMM yyyy", Locale.getDefault())
        return df.format(time?.let { Date(it) })

    } catch (e: Exception) {
        e.printStackTrace()
        return ""
    }
}

/**
 * Null or unparsable text returns 0; otherwise the result is the start of that day in the default
 * time zone.
 */
fun parseDate(dateString: String?): Long {
    val df = SimpleDateFormat("dd MMMM yyyy", Locale.getDefault())

    return try {
        df.parse(dateString!!)!!.time
    } catch (e: Exception) {
        0
    }
}

/**
 * Each unit takes an s when its value is above 1, e.g. "1 week 2 days ago" or "2 hours 1 min ago".
 * Without a sub value only the unit is shown, e.g. "3 weeks ago" for three weeks.
 */
private fun formatTimeAgoParts(value: Long, subValue: Long, unit: String, subUnit: String): String {
    return if (value == 1L) {
        if (subValue > 0) {
            value.toString() + unit + " " + subValue.toString() + subUnit + (if (subValue > 1) "s" else "") + " ago"
        } else
            value.toString() + unit + " ago"

    } else {
        if (subValue > 0) {
            value.toString() + unit + "s " + subValue.toString() + subUnit + (if (subValue > 1) "s" else "") + " ago"
        } else
            value.toString() + unit + "s " + "ago"
    }
}

@SuppressLint("DefaultLocale")
fun getTimeAgo(timeMillis: Long): String {

    var res = ""
    val duration = 1000
    // Each unit comes from integer division and the remainder of the next larger unit, with a
    // month taken as 28 days. For example, 9 days 3 hours ago gives weeks 1 and days 2, so "1 week
    // 2 days ago", and the hours are dropped.
    val timeago = Date().time - timeMillis
    val months = timeago / (duration * 60 * 60 * 24 * 7 * 4L)
    var weeks = timeago / (duration * 60 * 60 * 24 * 7L) % 4
    var days = timeago / (duration * 60 * 60 * 24L) % 7
    var hours = timeago / (duration * 60 * 60L) % 24
    var minutes = timeago / (duration * 60L) % 60
    var seconds = timeago / duration % 60
    if (months > 0) {
        res = formatTimeAgoParts(months, weeks, " month", " week")

    } else if (weeks > 0) {
        res = formatTimeAgoParts(weeks, days, " week", " day")
    } else if (days > 0) {
        res = formatTimeAgoParts(days, hours, " day", " hour")

    } else if (hours > 0) {
        res = formatTimeAgoParts(hours, minutes, " hour", " min")

    } else if (minutes > 0) {
        // Seconds are never shown next to minutes, so 90 seconds gives "1 min ago".
        if (minutes == 1L) {
            res = minutes.toString() + " min " + "ago"
        } else
            res = minutes.toString() + " mins " + "ago"

    } else if (seconds > 0) {
        res = seconds.toString() + " secs " + "ago"
    }
    // Less than one second, or a future time whose difference is negative, falls through every
    // branch and gives "0".
    if (res.isEmpty()) res = "0"
    return res
}

fun Context.formatTime(time: Long): String {
    val notificationTime = Calendar.getInstance()
    notificationTime.timeInMillis = time
    // The pattern comes from a string resource and uses the default locale, so the format can
    // differ per resource configuration.
    val sdf = SimpleDateFormat(getString(R.string.formatted_time))
    return sdf.format(notificationTime.time)
}

fun formatClockTime(time: Long): String {
    // 12-hour clock with an am/pm marker, for example "09:05 PM".
    val sdf = SimpleDateFormat("hh:mm aa", Locale.getDefault())
    return sdf.format(Date(time))
}
