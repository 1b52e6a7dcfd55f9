/*
 * Shared string constants: language codes and their locale forms, keys for values kept in Hawk
 * storage, and remote config parameter names with the allowed values of the cached region event
 * limit switch. The plain vals and the const vals are both read through the object in the same
 * way.
 */
package run.flare.dash.app

object Constant {
    //Language type
    val LANGUAGE_ENGLISH = "en"
    val LANGUAGE_THAI = "th"
    val LANGUAGE_MYANMAR = "my"
    val LANGUAGE_JAPAN = "ja"

    /**
     * Each locale pairs one language code above with a region, so th with TH gives th_TH.
     */
    val LANGUAGE_LOCALE_EN = "en_EN"
    val LANGUAGE_LOCALE_THAI = "th_TH"
    val LANGUAGE_LOCALE_MYANMAR = "my_MM"
    val LANGUAGE_LOCALE_JAPAN = "ja_JP"

    //Hawk Key
    const val HAWK_USER_ID = "hawk.user.id"
    const val HAWK_ACCESS_TOKEN = "hawk.access.token"
    const val HAWK_LANGUAGE_TYPE = "hawk.language.type"
    const val HAWK_USER = "hawk.user"
    const val HAWK_USER_REGION_LIST = "hawk.user.region.list"
    const val HAWK_FLARE_ANALYTICS_ENABLE = "hawk.flare.analytics.enable"
    const val HAWK_CACHED_REGION_EVENT_LIMIT = "hawk.cached.region.event.limit"
    const val HAWK_LOCATION_PERMISSION_REQUESTED = "hawk.location.permission.requested"

    //Remote Config Key
    const val REMOTE_CONFIG_UPDATE_REQUEST_VERSION = "update_request_version"
    const val REMOTE_CONFIG_FLARE_ANALYTICS_ENABLE = "flare_analytics_enable"
    const val REMOTE_CONFIG_FLARE_ANALYTICS_ENABLE_USERS = "flare_analytics_enable_users"
    const val REMOTE_CONFIG_FLARE_ANALYTICS_SENSOR_MS_DURATION = "flare_analytics_sensor_ms_duration"
    const val REMOTE_CONFIG_CACHED_REGION_EVENT_LIMIT = "cached_region_event_limit"
    /**
     * The values of REMOTE_CONFIG_ENABLE_CACHED_REGION_EVENT_LIMIT.
     */
    const val REMOTE_CONFIG_CACHED_REGION_EVENT_LIMIT_DISABLE = "disable"
    const val REMOTE_CONFIG_CACHED_REGION_EVENT_LIMIT_SELECTED = "selected"
    const val REMOTE_CONFIG_CACHED_REGION_EVENT_LIMIT_ENABLE = "enable"
    /**
     * Its three values match the raw values of FlareAnalyticsEnableState.
     */
    const val REMOTE_CONFIG_ENABLE_CACHED_REGION_EVENT_LIMIT = "enable_cached_region_event_limit"
    const val REMOTE_CONFIG_ENABLE_REGION_EVENT_LIMIT_AGENCY_IDS =
        "enable_cached_region_event_limit_agency_ids"

    //URL Link
    const val APP_STORE_URL = "https://play.google.com/store/apps/details?id=run.flare.dash"
}
