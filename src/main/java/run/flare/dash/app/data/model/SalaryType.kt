/*
 * Pairs each salary kind with its lowercase string form in rawValue.
 */
package run.flare.dash.app.data.model

enum class SalaryType(val rawValue: String) {
    PAID("paid"),
    UNPAID("unpaid")
}
