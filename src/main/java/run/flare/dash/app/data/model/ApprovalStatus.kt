/*
 * Defines three approval states. Each one maps to a display color and a localized title, both
 * resolved from app resources through the given Context.
 */
package run.flare.dash.app.data.model

import android.content.Context

import androidx.core.content.ContextCompat

import run.flare.dash.R

/**
 * rawValue differs from the constant name only by case. Approval parcels store name, not rawValue.
 */
enum class ApprovalStatus(val rawValue: String) {
    PENDING("Pending"),
    APPROVED("Approved"),
    REJECTED("Rejected");

    /**
     * Used as an expression, when must cover every constant. Adding a status therefore needs a
     * branch here and in getTitle.
     */
    fun colorInt(context: Context) =
        when(this) {
            PENDING -> ContextCompat.getColor(context, R.color.darkGreen)
            APPROVED -> ContextCompat.getColor(context, R.color.black)
            REJECTED -> ContextCompat.getColor(context, R.color.red)
        }

    fun getTitle(context: Context) =
        when(this) {
            PENDING -> context.getString(R.string.pending)
            APPROVED -> context.getString(R.string.approved)
            REJECTED -> context.getString(R.string.rejected)
        }
}
