/*
 * Pairs each unit kind, day or time slot, with its lowercase string form in rawValue.
 */
package run.flare.dash.app.data.model

enum class UnitType(val rawValue: String) {
    DAY("day"),
    TIME_SLOT("time_slot")
}
