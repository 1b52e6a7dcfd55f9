/*
 * Enumerates the two distance sources, GPS and odometer, with lowercase raw strings.
 */
package run.flare.dash.app.data.model

enum class WorkerPolicyDistanceSourceType(val rawValue: String) {
    GPS("gps"),
    ODOMETER("odometer")
}
