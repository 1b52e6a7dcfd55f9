/*
 * Pairs each attendance structure variant with a fixed string, returned by getRawValue.
 */
package run.flare.dash.app.data.model

enum class AttendanceStructureType(private val rawValue: String) {
    TWO_TYPE("two_type"),
    THREE_TYPE("three_type");

    fun getRawValue(): String {
        return rawValue
    }
}
