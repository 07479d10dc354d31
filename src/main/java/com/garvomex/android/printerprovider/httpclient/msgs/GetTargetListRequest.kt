/*
 * Immutable message holding a list of subnet strings, compared by value.
 */
package com.garvomex.android.printerprovider.httpclient.msgs

data class GetTargetListRequest (
    val subnets: List<String>
)
