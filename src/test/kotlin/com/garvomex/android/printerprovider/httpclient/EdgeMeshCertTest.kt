/*
 * Checks EdgeMeshCert.verify against a freshly built certificate. The fingerprint must equal the
 * digest of the certificate's encoding under the named algorithm, and SHA-256 is used when the
 * name is null or empty. An unknown algorithm or a null fingerprint gives false.
 */
package com.garvomex.android.printerprovider.httpclient

import java.security.MessageDigest
import okhttp3.tls.HeldCertificate
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EdgeMeshCertTest {
    private val certificate = HeldCertificate.Builder().build().certificate
    private fun digest(algorithm: String) = MessageDigest.getInstance(algorithm).digest(certificate.encoded)

    @Test
    fun verifiesWithSha256UnlessAnotherAlgorithmIsNamed() {
        assertTrue(EdgeMeshCert(digest("SHA-256"), null).verify(certificate))
        assertTrue(EdgeMeshCert(digest("SHA-256"), "").verify(certificate))
        assertTrue(EdgeMeshCert(digest("SHA-1"), "SHA-1").verify(certificate))
        // The right SHA-256 bytes under the name SHA-1 fail.
        assertFalse(EdgeMeshCert(digest("SHA-256"), "SHA-1").verify(certificate))
    }

    @Test
    fun refusesAnUnknownAlgorithmOrNoFingerprint() {
        assertFalse(EdgeMeshCert(digest("SHA-256"), "NO-SUCH-DIGEST").verify(certificate))
        assertFalse(EdgeMeshCert(null, null).verify(certificate))
    }
}
