/*
 * Names the two odometer events, each paired with its lower-case rawValue string.
 */
package run.flare.dash.app.data.model

enum class OdometerStatusType(val rawValue: String) {
    WORK_START("work_start"),
    WORK_FINISH("work_finish")
}
