/*
 * Carries a logs string, with platform set to "android" unless given.
 */
package com.garvomex.android.printerprovider.httpclient.msgs

data class LogsRequest(
    val platform: String = "android",
    val logs: String
)
