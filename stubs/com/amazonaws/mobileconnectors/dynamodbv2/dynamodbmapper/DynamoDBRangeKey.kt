// Stand-in for com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBRangeKey (AWS SDK for
// Android, artifact aws-android-sdk-ddb-mapper). Why: the package registry serves no version of
// the mapper, and DynamoDB.kt marks its fields with it. Nothing maps with it here: the project's
// DynamoClient writes the items with the served low-level client (aws-android-sdk-ddb). Marks
// the range (sort) key of an item; attributeName is the attribute's name in the table.
package com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class DynamoDBRangeKey(val attributeName: String)
