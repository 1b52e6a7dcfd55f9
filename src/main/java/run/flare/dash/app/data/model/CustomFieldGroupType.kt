/*
 * Names the two timings a custom field group can have, each with a raw string value, and maps each
 * timing to display data: a localized title from string resources, a color int resolved through
 * ContextCompat from color resources, and a fixed hex color string.
 */
package run.flare.dash.app.data.model

import android.content.Context

import androidx.core.content.ContextCompat

import run.flare.dash.R

enum class CustomFieldGroupType(val rawValue: String) {
    CHECKIN("checkin"),
    CHECKOUT("checkout");

    fun titleLabel(context: Context): String {
        when (this) {
            CHECKIN -> {
                return context.getString(R.string.check_in)
            }
            CHECKOUT -> {
                return context.getString(R.string.check_out)
            }
            else -> return ""
        }
    }

    fun color(context: Context): Int {
        when (this) {
            CHECKIN -> {
                return ContextCompat.getColor(context, R.color.blue)
            }
            CHECKOUT -> {
                return ContextCompat.getColor(context, R.color.red)
            }
            else -> return ContextCompat.getColor(context, R.color.darkGray)
        }
    }

    /**
     * Returns a hex literal rather than a resource lookup, so no Context is needed.
     */
    fun titleColorCode(): String {
        when (this) {
            CHECKIN -> {
                return "#4267b2"
            }
            CHECKOUT -> {
                return "#ff1744"
            }
            else -> return "#2c2c2c"
        }
    }

}
