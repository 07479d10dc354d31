/*
 * Provides static helpers that read a whole stream into bytes and build print request IDs from
 * sixteen random alphanumeric characters, a hyphen and a local timestamp.
 */
package com.garvomex.android.printerprovider

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.security.SecureRandom

internal class Util {
    companion object {
        private const val REQUEST_ID_RAND_LENGTH = 16
        private val RNG = SecureRandom()
        private const val ALPHANUMERIC_MASK = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"

        @Throws(IOException::class)
        fun toByteArray(inputStream: InputStream) : ByteArray {
            // Closes both streams on return or on an IOException, so the caller's stream cannot be
            // read again afterwards.
            inputStream.use { inputStream ->
                ByteArrayOutputStream().use { byteArrayOutputStream ->
                    inputStream.copyTo(byteArrayOutputStream)
                    return byteArrayOutputStream.toByteArray()
                }
            }
        }

        /**
         * Generate a unique ID per print request, using the Java random library and the current
         * date as input values.
         *
         * @return Formatted string in form of 'rand_alphanumeric_16_chars'-'YYYYMMDDHHmmss'
         */
        fun printRequestId() : String {
            val date = java.util.Date(System.currentTimeMillis())
            // Uses 24-hour hours, so a time of 15:07:09 ends the sequence with 150709.
            val sequence = android.text.format.DateFormat.format("yyyyMMddHHmmss", date)
            val rand = randomAlphanumericString(REQUEST_ID_RAND_LENGTH)
            return "%s-%s".format(rand, sequence)
        }

        private fun randomAlphanumericString(length: Int): String {
            return (1..length)
                .map { RNG.nextInt(ALPHANUMERIC_MASK.length) }
                .map(ALPHANUMERIC_MASK::get)
                .joinToString("")
        }
    }
}
