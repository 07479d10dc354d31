/*
 * Pairs a hash algorithm name with a fingerprint string, used by Target.spoolerCert.
 */
package com.garvomex.android.printerprovider.httpclient.msgs

data class Fingerprint(
    val algorithm: String,
    val fingerprint: String
)
