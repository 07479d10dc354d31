/*
 * Describes one target by id, addresses, node type and optional certificate fingerprint.
 */
package com.garvomex.android.printerprovider.httpclient.msgs

data class Target(
    val id: String,
    val addresses: List<String>,
    val nodeType: String,
    val spoolerCert: Fingerprint?
)
