/*
 * Holds one printer's identifier, target URL, cloud flag and optional EdgeMeshCert fingerprint as
 * an immutable value.
 */
package com.garvomex.android.printerprovider

import com.garvomex.android.printerprovider.httpclient.EdgeMeshCert

internal data class Printer(
    val id: String,
    val targetUrl: String,
    val isCloudPrinter: Boolean,
    val fingerprint: EdgeMeshCert?
)
