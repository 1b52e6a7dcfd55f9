/*
 * Maps the two stamp kinds, check-in and check-out, to an integer code and to the title text,
 * title colour and button background that the approver dialog draws. fromInt turns a stored code
 * back into a kind.
 */
package run.flare.dash.app.ui.common

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import run.flare.dash.R

enum class StampDialogType(val int: Int) {
    CHECK_IN(1),
    CHECK_OUT(2);

    fun titleLabel(context: Context): String {
        return when (this) {
            CHECK_IN -> {
                context.getString(R.string.check_in)
            }
            CHECK_OUT -> context.getString(R.string.check_out)
        }
    }

    fun titleColor(context: Context): Int {
        return when (this) {
            CHECK_IN -> ContextCompat.getColor(context, R.color.blue)
            CHECK_OUT -> ContextCompat.getColor(context, R.color.red)
        }
    }

    fun buttonBackground(context: Context): Drawable {
        return when (this) {
            CHECK_IN -> {
                context.getDrawable(R.drawable.bg_round_blue_4dp)!!
            }
            CHECK_OUT -> {
                context.getDrawable(R.drawable.bg_round_red_4dp)!!
            }
        }
    }

    companion object {
        /**
         * Any code that no constant holds falls back to CHECK_IN. For example, 0, which
         * Bundle.getInt gives for a missing key, yields CHECK_IN.
         */
        fun fromInt(index: Int): StampDialogType {
            return values().find {
                it.int == index
            } ?: CHECK_IN
        }
    }
}
