/*
 * Compile-time String constants for the mapper annotations: attribute names matching the item's
 * columns, plus dev, stg and prod table names.
 */
package run.flare.hgrx_flare_analytics_app.flareAnalytics.dynamo.data

object DynamoDBConstant {
    const val driver_id : String = "driver_id"
    const val actioned_at : String = "actioned_at"
    const val type : String = "type"
    const val os : String = "os"
    const val contents : String = "contents"
    const val devTableName : String = "flare-analytics-v3-dev"
    const val stgTableName : String = "flare-analytics-v3-stg"
    const val prodTableName : String = "flare-analytics-v3-prod"
}
