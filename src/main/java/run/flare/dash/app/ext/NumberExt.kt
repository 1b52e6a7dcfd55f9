package run.flare.dash.app.ext

import java.util.Locale

/**
 * Two digits, zero-padded, for example 7 gives "07".
 */
fun Int.hourString(): String = String.format(Locale.US, "%02d", this)

fun Int.minuteString(): String = String.format(Locale.US, "%02d", this)

/**
 * Rounded to the second decimal place, for example 12.346 gives "12.35" and 3.0 gives "3.00".
 */
fun Double.toOnlyMinoritySecond(): String = String.format(Locale.US, "%.2f", this)
