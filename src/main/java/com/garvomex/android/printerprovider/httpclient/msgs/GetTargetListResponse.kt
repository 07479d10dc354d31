/*
 * Immutable message wrapping a list of Target entries, compared by value.
 */
package com.garvomex.android.printerprovider.httpclient.msgs

data class GetTargetListResponse (
    val targets: List<Target>
)
