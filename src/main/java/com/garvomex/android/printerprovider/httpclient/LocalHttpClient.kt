/*
 * Talks HTTPS to local print nodes through one OkHttp client whose server-certificate check is
 * delegated to the supplied EdgeMeshCert. The init block builds that client once, and pingTarget
 * and submitPrintJob both send through it on the IO dispatcher. pingTarget reads a node's /status
 * for its rpcPrintVersion and reports whether the node can take local jobs. submitPrintJob posts a
 * PDF and its print settings as a multipart form to the node's /print path. Both report failures
 * as false, except the cloud-printer refusal in submitPrintJob.
 */
package com.garvomex.android.printerprovider.httpclient

import android.content.Context
import android.os.Build
import android.util.Log

import com.garvomex.android.printerprovider.Printer
import com.garvomex.android.printerprovider.Util
import com.garvomex.android.printerprovider.printattributes.ColorMode
import com.garvomex.android.printerprovider.printattributes.DuplexMode
import com.garvomex.android.printerprovider.store.GARVOMEXPrintServiceStore

import java.io.IOException
import java.io.InputStream
import java.security.SecureRandom
import java.security.cert.CertificateException
import java.security.cert.X509Certificate

import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

class LocalHttpClient(private val certCheck: EdgeMeshCert) {

    /**
     * Built once in init and reused for every call, so all requests share the same trust manager
     * and OkHttp connection pool.
     */
    internal val httpClient: OkHttpClient

    init {

        // Server trust is decided solely by certCheck; the same object is handed to OkHttp as its
        // X509TrustManager, so the socket factory and OkHttp use one trust decision.
        val pinningTrustManagers = arrayOf<TrustManager>(object : X509TrustManager {

            @Throws(CertificateException::class)
            override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {
            }

            @Throws(CertificateException::class)
            override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
                // Only the server's own certificate, the first in the chain, is pinned.
                if (certCheck.verify(chain[0])) {
                    return
                }
                // A rejected certificate aborts the TLS handshake, which OkHttp callers see as an
                // IOException, so both request methods end up returning false.
                throw CertificateException("SSL certificate could not be verified")
            }

            override fun getAcceptedIssuers(): Array<X509Certificate> {
                return arrayOf()
            }
        })

        val sslContext = SSLContext.getInstance("SSL")
        sslContext.init(null, pinningTrustManagers, SecureRandom())
        val sslSocketFactory = sslContext.socketFactory
        // Starts from a fresh client's builder, so every setting not changed here keeps OkHttp's
        // default.
        httpClient = OkHttpClient().newBuilder()
            .sslSocketFactory(sslSocketFactory, pinningTrustManagers[0] as X509TrustManager)
            .hostnameVerifier { _, _ -> true }
            .build()
    }

    /**
     * Returns an unfinished builder so callers can add headers and choose the method; path is
     * passed straight to url() and must be a full URL, as in submitPrintJob's targetUrl plus
     * "/print".
     */
    internal fun requestBuilder(path: String, jwt: String): Request.Builder {
        return Request.Builder()
            .addHeader("Authorization", "Bearer $jwt")
            .addHeader("Content-Type", "application/json")
            .addHeader("Accept", "application/json")
            .addHeader("User-Agent", "PrintClient-MobileApp/1.6.0-hive (android; ${Build.VERSION.RELEASE})")
            .url(path)
    }

    suspend fun pingTarget(context: Context, targetAddress: String) = withContext(Dispatchers.IO){
        try{

            val user = GARVOMEXPrintServiceStore.getInstance(context).userJWTDao().getUser()
            val request = Request
                .Builder()
                .url("$targetAddress/status")
                .addHeader("Authorization", "Bearer ${user?.userJwt}")
                .get()
                .build()

            val response = httpClient.newCall(request).execute()
            // isSuccessful covers any 2xx code; other codes close the response and give false
            // without reading the body.
            if(response.isSuccessful){
                Log.i(TAG, "endpoint returned a 200 response")
            }else{
                Log.i(TAG, "status endpoint returned a non-200 response: got ${response.code}")
                response.close()
                return@withContext false
            }

            // A missing body throws at !!, and non-JSON text throws in the JSONObject constructor;
            // both fall to the catch and give false.
            val statusResponseText = response.body?.string()!!
            val statusResponseBody = JSONObject(statusResponseText)

            // JSONObject.get throws when the key is absent, and toFloat throws on non-numeric
            // text; a value of "1.2" gives 1.2f and the ping returns true, while "0.9" returns
            // false.
            val printNodeVersion = (statusResponseBody["rpcPrintVersion"]?.toString())?.toFloat()
            Log.d(TAG, "found rpc print version $printNodeVersion of the edgenode $targetAddress")
            // the local print API needs rpc print version 1.0 or newer
            printNodeVersion?.let { return@withContext (it >= 1.0f) }
            return@withContext false

        }catch (e: Exception){
            // Catches every exception type, so network, TLS and parsing failures all come back as
            // false with only the message logged.
            Log.e(TAG, "failed to connect to $targetAddress; got ${e.message}")
            return@withContext false
        }
    }

    /**
     * Submits a print job to the local network printer represented by `printer`.
     */
    internal suspend fun submitPrintJob(
        requestId: String,
        printer: Printer,
        userJwt: String,
        document: InputStream,
        documentName: String,
        copies: Int,
        colorMode: ColorMode,
        duplexMode: DuplexMode,
        mediaHeight: Double,
        mediaWidth: Double,
        mediaSize: String
    ) = withContext(Dispatchers.IO){
        try{
            // Refuses cloud printers before the document is read; this plain Exception is not an
            // IOException, so the catch below skips it and it reaches the caller.
            if (printer.isCloudPrinter) {
                throw Exception("local client used for cloud call. this is not allowed")
            }

            // The document part is labelled application/pdf under documentName, enum settings are
            // sent by their constant name, and sizes use Double.toString, so 279400.0 is sent as
            // "279400.0".
            val requestBody: RequestBody = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart(formAttrDocument, documentName, Util.toByteArray(document).toRequestBody(
                    PDF
                ))
                .addFormDataPart(formAttrDocumentName, documentName)
                .addFormDataPart(formAttrCopies, copies.toString())
                .addFormDataPart(formAttrDuplexMode, duplexMode.name)
                .addFormDataPart(formAttrColorMode, colorMode.name)
                .addFormDataPart(formAttrColorMode, colorMode.name)
                .addFormDataPart(formAttrFileFormat, PDF.toString())
                .addFormDataPart(formAttrFileMediaSize, mediaSize)
                .addFormDataPart(formAttributeMediaHeightMicrons, mediaHeight.toString())
                .addFormDataPart(formAttributeMediaWidthMicrons, mediaWidth.toString())
                .build()


            Log.d(TAG, "sending print request to ${printer.targetUrl}")
            // The request id travels as a header, apart from the multipart fields.
            val request = requestBuilder("${printer.targetUrl}/print", userJwt)
                .addHeader("GARVOMEX-PrintRequest-Id", requestId)
                .post(requestBody).build()


            val response = httpClient.newCall(request).execute()
            // Closing before the check works because only the status code is read afterwards; the
            // body is never used.
            response.close()
            // Only a 2xx status returns true; any other code logs and returns false.
            if (response.isSuccessful) {
                Log.i(TAG, "Print job submitted to ${printer.targetUrl}")
            } else {
                Log.e(TAG, "failed to submit print job to ${printer.targetUrl}")
                return@withContext false
            }

            return@withContext true

        }catch (e: IOException){
            // Connection and handshake failures, including a rejected certificate, end here as
            // false.
            Log.d(TAG, "failed to submit print job to edgenode: ${printer.targetUrl}")
            return@withContext false
        }
    }

    companion object {
        private val TAG = "GARVOMEX_PRINT_CLIENT"
        /**
         * The same media type labels the document part and, through toString, fills the fileFormat
         * field as "application/pdf".
         */
        private val PDF = "application/pdf".toMediaTypeOrNull()
        /**
         * Renaming any of these changes the multipart field names the node receives.
         */
        private const val formAttrDocument = "printDocument"
        private const val formAttrDocumentName = "documentName"
        private const val formAttrCopies = "copies"
        private const val formAttrDuplexMode = "duplex"
        private const val formAttrColorMode = "color"
        private const val formAttrFileFormat = "fileFormat"
        private const val formAttrFileMediaSize = "mediaSize"
        private const val formAttributeMediaHeightMicrons = "mediaHeightMicrons"
        private const val formAttributeMediaWidthMicrons = "mediaWidthMicrons"
    }
}
