package run.flare.dash.app.ext

import android.content.Context
import android.os.Build

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import run.flare.dash.app.ui.DomingerContextWrapper

/**
 * The date key of a record: the server's record and timesheet "date", the date_from/date_to
 * queries and the date sent with leaves and approvals. For example 2021-03-09.
 */
private const val DATE_KEY_PATTERN = "yyyy-MM-dd"
private const val DAY_MONTH_YEAR_PATTERN = "dd/MM/yyyy"
private const val MONTH_YEAR_PATTERN = "MM/yyyy"
private const val TIME_PATTERN = "HH:mm"

/**
 * Every pattern is formatted with Locale.US. The app switches the default locale by language, and
 * with Thai the default calendar is Buddhist (year + 543), and with Myanmar the digits change,
 * which would break the keys the server compares.
 */
private fun formatter(pattern: String): SimpleDateFormat = SimpleDateFormat(pattern, Locale.US)

private fun Date.toCalendar(): Calendar = Calendar.getInstance().also { it.time = this }

/**
 * The date key in the device's time zone, for example "2021-03-09". String.toDate reads it back.
 */
fun Date.toStringDayMonthYearKey(): String = formatter(DATE_KEY_PATTERN).format(this)

/**
 * Reads a date key such as "2021-03-09" as midnight of that day in the device's time zone. Null
 * when the text is not a valid key.
 */
fun String.toDate(): Date? {
    val format = formatter(DATE_KEY_PATTERN)
    format.isLenient = false
    return try {
        format.parse(this)
    } catch (e: ParseException) {
        null
    }
}

/**
 * The date for display, for example "09/03/2021".
 */
fun Date.toStringDayMonthYear(): String = formatter(DAY_MONTH_YEAR_PATTERN).format(this)

@JvmName("formatDayMonthYear")
fun toStringDayMonthYear(date: Date): String = date.toStringDayMonthYear()

/**
 * Month and year for display, for example "03/2021".
 */
fun Date.toStringMonthYear(): String = formatter(MONTH_YEAR_PATTERN).format(this)

/**
 * The time of day on the 24-hour clock, for example "07:05" or "18:30".
 */
fun Date.toTimeString(): String = formatter(TIME_PATTERN).format(this)

/**
 * Same as the extension form; a null date gives "".
 */
@JvmName("formatTime")
fun toTimeString(date: Date?): String = date?.toTimeString() ?: ""

/**
 * The abbreviated weekday name in the language of context's resources, for example "Mon".
 */
fun Date.toDayOfWeekString(context: Context): String {
    val configuration = context.resources.configuration
    val locale = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        DomingerContextWrapper.getSystemLocale(configuration)
    } else {
        DomingerContextWrapper.getSystemLocaleLegacy(configuration)
    }
    return SimpleDateFormat("EEE", locale).format(this)
}

fun Date.toYear(): Int = toCalendar().get(Calendar.YEAR)

/**
 * 0-based like Calendar.MONTH (January is 0), so it can go straight back into Calendar.set.
 */
fun Date.toMonth(): Int = toCalendar().get(Calendar.MONTH)

fun Date.toDay(): Int = toCalendar().get(Calendar.DAY_OF_MONTH)

/**
 * 0 to 23.
 */
fun Date.toHour(): Int = toCalendar().get(Calendar.HOUR_OF_DAY)

fun Date.toMinute(): Int = toCalendar().get(Calendar.MINUTE)

/**
 * A new Date days days later (earlier when negative), at the same time of day. The receiver is
 * left unchanged.
 */
fun Date.move(days: Int): Date {
    val calendar = toCalendar()
    calendar.add(Calendar.DAY_OF_MONTH, days)
    return calendar.time
}

/**
 * True when this falls on the current calendar day in the device's time zone.
 */
fun Date.isToday(): Boolean {
    val day = toCalendar()
    val today = Calendar.getInstance()
    return day.get(Calendar.YEAR) == today.get(Calendar.YEAR) &&
            day.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)
}

fun Date.isSatureday(): Boolean = toCalendar().get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY

fun Date.isSunday(): Boolean = toCalendar().get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY
