/*
 * Enumerates three GPS tracking modes, each with a snake_case raw string.
 */
package run.flare.dash.app.data.model

enum class WorkerPolicyGpsTrackingType(val rawValue: String) {
    ALWAYS("always"),
    WHILE_WORKING("while_working"),
    NEVER("never"),
}
