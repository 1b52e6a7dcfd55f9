/*
 * Holds the fixed values sent in request headers and the analytics hosts; BASE_URL is the host the
 * API client falls back to.
 */
package run.flare.dash.flareAnalytics

object FlareAnalyticsConstant {
    const val OS_NAME = "android"
    const val SDK_VERSION = "3.0"
    const val APPLICATION_CODE = "dominger"
    const val DEV_BASE_URL = "https://app-dev.telemetry-host.example"
    const val STG_BASE_URL = "https://app-stg.telemetry-host.example"
    const val BASE_URL = "https://app.telemetry-host.example"
}
