/*
 * Three enable states, each keeping its lower-case text form as rawValue.
 */
package run.flare.dash.app

enum class FlareAnalyticsEnableState(val rawValue: String) {
    ENABLE("enable"),
    SELECTED("selected"),
    DISABLE("disable")
}
