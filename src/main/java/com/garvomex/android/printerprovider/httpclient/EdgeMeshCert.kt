/*
 * Checks a server's X.509 certificate against a pinned fingerprint. It hashes the certificate's
 * encoded bytes with the configured digest algorithm, or SHA-256 when none is given, and compares
 * the result with the stored bytes.
 */
package com.garvomex.android.printerprovider.httpclient

import android.util.Log
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateEncodingException
import java.security.cert.X509Certificate

class EdgeMeshCert(
    private val fingerprint: ByteArray?,
    private val algorithm: String?
) {

    companion object {
        const val DEFAULT_ALGORITHM: String = "SHA-256"
        const val TAG: String = "EdgeMeshCert"
    }

    // Compares the digest of the encoded certificate with the pinned fingerprint.
    @Throws(CertificateEncodingException::class)
    fun verify(cert: X509Certificate): Boolean {
        var success = false
        try {
            // A blank or null algorithm keeps SHA-256; a non-empty one replaces it.
            var digest = MessageDigest.getInstance(DEFAULT_ALGORITHM)
            if (algorithm != null && algorithm.isNotEmpty()) {
                digest = MessageDigest.getInstance(algorithm)
            }

            Log.d(TAG, "Using algorithm: " + digest.algorithm)
            digest.reset()
            // isEqual returns false when the fingerprint is null.
            success = MessageDigest.isEqual(digest.digest(cert.encoded), fingerprint)
        } catch (e: NoSuchAlgorithmException) {
            // An unknown algorithm makes verify return false rather than fall back to SHA-256.
            Log.e(TAG, "invalid algorithm $algorithm used in fingerprint")
        }
        return success
    }
}
