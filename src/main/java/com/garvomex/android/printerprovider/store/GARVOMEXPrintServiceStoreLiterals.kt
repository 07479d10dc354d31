package com.garvomex.android.printerprovider.store

/**
 * Table and column names of the store, as the DAO _Impl classes read and write them.
 */
internal object GARVOMEXPrintServiceStoreLiterals {
    const val Targets = "targets"
    const val ID = "id"
    const val TargetAddresses = "target_addresses"
    const val NodeType = "node_type"
    const val CertFingerprint = "cert_fingerprint"
    const val CertAlgorithm = "cert_algorithm"
    // A quoted SQL literal, as TargetDao_Impl compares node_type with it.
    const val Cloud = "\"CLOUDNODE\""
    const val JWT = "userJwt"
    const val OrgId = "org_id"
}
