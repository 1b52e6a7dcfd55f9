/*
 * Maps one analytics record to a DynamoDB item through the AWS mobile mapper annotations.
 * driver_id is the hash key and actioned_at the range key, so together they identify one item.
 */
package run.flare.hgrx_flare_analytics_app.flareAnalytics.dynamo.data

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBAttribute
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBHashKey
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBRangeKey
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBTable

/**
 * The table is fixed to prodTableName here; annotation arguments must be compile-time constants,
 * which is why DynamoDBConstant uses const val.
 */
@DynamoDBTable(tableName = DynamoDBConstant.prodTableName)
data class DynamoDB constructor(
    @field:DynamoDBHashKey(attributeName = DynamoDBConstant.driver_id)
    var driver_id: Long,

    @field:DynamoDBRangeKey(attributeName = DynamoDBConstant.actioned_at)
    var actioned_at: Long,

    @field:DynamoDBAttribute(attributeName = DynamoDBConstant.type)
    var type: String,

    @field:DynamoDBAttribute(attributeName = DynamoDBConstant.os)
    var os: String,

    @field:DynamoDBAttribute(attributeName = DynamoDBConstant.contents)
    var contents: String,
)
