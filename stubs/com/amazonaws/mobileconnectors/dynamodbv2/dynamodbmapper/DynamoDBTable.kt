// Stand-in for com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBTable (AWS SDK for
// Android, artifact aws-android-sdk-ddb-mapper). Why: the package registry serves no version of
// the mapper, and DynamoDB.kt marks its item class with it. Nothing maps with it here: the project's
// DynamoClient writes the items with the served low-level client (aws-android-sdk-ddb). Names
// the table the item class is stored in.
package com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper

@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class DynamoDBTable(val tableName: String)
