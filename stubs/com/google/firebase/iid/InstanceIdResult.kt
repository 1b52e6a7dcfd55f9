// Stand-in for com.google.firebase.iid.InstanceIdResult (Firebase Instance ID, artifact
// firebase-iid). Why: it is what the FirebaseInstanceId stand-in beside this file yields (the real
// one needs Google Play services, absent here). Only what LoginViewModel reads: token.
package com.google.firebase.iid

interface InstanceIdResult {
    val token: String
}
