/*
 * Talks to a cloud service through one shared OkHttp client: it fetches the organisation's print
 * targets, uploads support logs, and posts print jobs as multipart forms to a printer's target
 * URL. Every request starts from requestBuilder, which adds bearer authorization, JSON headers and
 * a user agent carrying the Android release. The two cloud calls read the stored user JWT and base
 * URL, fill the org id into an endpoint template with getUrlWithOrg, and post a JSON body
 * serialised with Gson; print jobs take the JWT as an argument instead. All three run their
 * blocking calls on Dispatchers.IO inside withContext. Errors are mostly logged and turned into
 * null, false or no result: target fetch and print submission catch only IOException, while log
 * upload catches every Exception.
 */
package com.garvomex.android.printerprovider.httpclient

import android.content.Context
import android.os.Build
import android.util.Base64
import android.util.Log
import com.google.gson.Gson
import com.garvomex.android.printerprovider.Printer
import com.garvomex.android.printerprovider.Util
import com.garvomex.android.printerprovider.httpclient.msgs.GetTargetListRequest
import com.garvomex.android.printerprovider.httpclient.msgs.GetTargetListResponse
import com.garvomex.android.printerprovider.httpclient.msgs.LogsRequest
import com.garvomex.android.printerprovider.printattributes.ColorMode
import com.garvomex.android.printerprovider.printattributes.DuplexMode
import com.garvomex.android.printerprovider.store.BaseUrlStore
import com.garvomex.android.printerprovider.store.GARVOMEXPrintServiceStore
import com.garvomex.android.printerprovider.store.Target
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.nio.charset.Charset
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody
import okio.BufferedSink

class CloudHttpClient {
    /**
     * Connection failures are not retried silently, so each call sends its request at most once;
     * listing HTTP/2 allows it to be negotiated, with HTTP/1.1 as the fallback.
     */
    internal val httpClient = OkHttpClient.Builder()
        .protocols(listOf(Protocol.HTTP_1_1, Protocol.HTTP_2))
        .retryOnConnectionFailure(false)
        .build()

    /**
     * Returns an unfinished builder so callers can add the method, body and extra headers before
     * build(); the url must be absolute, or OkHttp throws IllegalArgumentException.
     */
    internal fun requestBuilder(url: String, jwt: String?): Request.Builder {
        return Request.Builder()
            .addHeader("Authorization", "Bearer " + jwt)
            .addHeader("Content-Type", "application/json")
            .addHeader("Accept", "application/json")
            .addHeader("User-Agent", "PrintClient-MobileApp/1.6.0-hive (android; " + Build.VERSION.RELEASE + ")")
            .url(url)
    }

    // Fills the organisation id into the endpoint template; empty when no org is known.
    internal fun getUrlWithOrg(urlWithoutOrg: String, orgId: String?): String {
        // With the empty result, callers concatenate it onto the base URL and post to the bare
        // base URL.
        if (orgId == null) {
            Log.e(TAG, "did not receive a valid orgId: received $orgId")
            return ""
        }
        // Every occurrence is replaced, case-sensitively: orgId "42" turns
        // ".../org/{orgId}/get-edgenodes..." into ".../org/42/get-edgenodes...".
        return urlWithoutOrg.replace("{orgId}", orgId, false)
    }

    /**
     * Returns null on a non-2xx status, a missing or empty target list, or an IOException;
     * otherwise a list with at least one entry. Gson parse errors and Base64 decode errors are not
     * IOExceptions and reach the caller.
     */
    internal suspend fun getNewTargets(context: Context): List<Target>? {
        return withContext(Dispatchers.IO) {
            try {
                val userJwt = GARVOMEXPrintServiceStore.getInstance(context).userJWTDao().getUser()
                val gson = Gson()
                // The JSON is produced in writeTo, so it is serialised whenever OkHttp writes the
                // body; the request carries an empty list.
                val requestJson = object : RequestBody() {
                    override fun contentType(): MediaType? {
                        return JSON
                    }

                    override fun writeTo(sink: BufferedSink) {
                        val getTargetListRequest = GetTargetListRequest(emptyList())
                        val requestJson: String = gson.toJson(getTargetListRequest)
                        sink.writeString(requestJson, Charset.forName("UTF-8"))
                    }
                }
                val baseUrl = BaseUrlStore().get(context)
                Log.d(TAG, "base url in new target fetch $baseUrl")
                val request = requestBuilder(
                    baseUrl + getUrlWithOrg(
                        GET_EDGENODES_ENDPOINT,
                        userJwt?.orgId
                    ), userJwt?.userJwt
                ).post(requestJson).build()
                val response = httpClient
                    .newCall(request)
                    .execute()
                // Closing here releases the connection, because this path never reads the body.
                if (!response.isSuccessful) {
                    Log.e(TAG, "could not fetch edge nodes from the cloud; got " + response.code)
                    response.close()
                    return@withContext null
                }
                // use() closes the response once the body has been read into a string.
                val payload = response.use { InputStreamReader(it.body?.byteStream()).readText() }
                Log.d(TAG, "received targets payload fom the cloud: $payload")
                val targetListResponse = gson.fromJson(payload, GetTargetListResponse::class.java)
                // A null list and an empty list both give null, which callers cannot tell apart
                // from a failed request.
                if (targetListResponse.targets == null || targetListResponse.targets.isEmpty()) {
                    Log.e(TAG, "no new targets received, return early")
                    return@withContext null
                }
                val storeTargets = ArrayList<Target>()
                targetListResponse.targets.forEach { target ->
                    // Anything that is not a cloud node is treated as an edge node
                    val nodeType = if (target.nodeType != "CLOUDNODE") "EDGENODE" else target.nodeType
                    // The fingerprint arrives Base64-encoded and is stored as raw bytes, the same
                    // form MessageDigest.digest produces; a missing certificate or fingerprint
                    // stores null.
                    val fingerprint = if (target.spoolerCert?.fingerprint != null) Base64.decode(target.spoolerCert?.fingerprint, Base64.DEFAULT) else null
                    storeTargets.add(
                        Target(
                            target.id,
                            target.addresses,
                            nodeType,
                            fingerprint,
                            target.spoolerCert?.algorithm
                        )
                    )
                }
                return@withContext storeTargets
            } catch (e: IOException) {
                Log.e(TAG, "failed to fetch edge nodes from the cloud; got " + e.message)
            }
            return@withContext null
        }
    }

    /**
     * Fire-and-forget: the outcome is only logged, and no exception escapes to the caller.
     */
    suspend fun uploadPrintSessionLog(context: Context, logs: String) {
        withContext(Dispatchers.IO) {
            try {
                val requestJson = object : RequestBody() {
                    override fun contentType(): MediaType? {
                        return JSON
                    }

                    override fun writeTo(sink: BufferedSink) {
                        val logsRequest = LogsRequest(logs = logs)
                        val requestJson: String = Gson().toJson(logsRequest)
                        sink.writeString(requestJson, Charset.forName("UTF-8"))
                    }
                }

                val userJwt = GARVOMEXPrintServiceStore.getInstance(context).userJWTDao().getUser()
                val baseUrl = BaseUrlStore().get(context)
                val request = requestBuilder(
                    baseUrl + getUrlWithOrg(SUPPORT_LOG_UPLOAD_ENDPOINT, userJwt?.orgId),
                    userJwt?.userJwt
                ).post(requestJson).build()
                val response = httpClient
                    .newCall(request)
                    .execute()
                // The body is not needed, so the response is closed at once; isSuccessful only
                // checks the status code, which is still readable after close.
                response.close()
                if (response.isSuccessful) {
                    Log.i(TAG, "log upload successful")
                    return@withContext
                }
                Log.e(TAG, "failed to upload printclient logs; got " + response.code)
            } catch (e: Exception) {
                Log.e(TAG, "failed to upload logs; " + e.message)
            }
        }
    }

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
    ): Boolean {
        return withContext(Dispatchers.IO) {
            try {
                // A plain Exception is not an IOException, so it escapes the catch below and
                // reaches the caller instead of returning false.
                if (!printer.isCloudPrinter) {
                    throw Exception("cloud client used for local connections. this is not allowed")
                }
                // Util.toByteArray reads the whole document into memory first. The document name
                // is sent both as the file part's filename and as a separate field, and enum
                // values are sent by name, e.g. duplexMode.name.
                val formData = MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart(
                        formAttrDocument, documentName, RequestBody.
                            create(PDF, Util.toByteArray(document))
                    )
                    .addFormDataPart(formAttrDocumentName, documentName)
                    .addFormDataPart(formAttrCopies, copies.toString())
                    .addFormDataPart(formAttrDuplexMode, duplexMode.name)
                    .addFormDataPart(formAttrColorMode, colorMode.name)
                    .addFormDataPart(formAttrColorMode, colorMode.name)
                    .addFormDataPart(formAttrFileFormat, PDF.toString())
                    .addFormDataPart(formAttrFileMediaSize, mediaSize)
                    .addFormDataPart(
                        formAttributeMediaHeightMicrons,
                        mediaHeight.toString()
                    )
                    .addFormDataPart(
                        formAttributeMediaWidthMicrons,
                        mediaWidth.toString()
                    )
                    .build()
                Log.d(TAG, "sending print request to " + printer.targetUrl)
                // The print endpoint is the printer's targetUrl plus "/print", and requestId goes
                // out as an extra header.
                val request = requestBuilder(printer.targetUrl + "/print", userJwt)
                    .addHeader("GARVOMEX-PrintRequest-Id", requestId)
                    .post(formData).build()

                // use() closes the response right after the status check, because the body is
                // never read.
                if (httpClient.newCall(request)
                        .execute().use { it.isSuccessful }
                ) {
                    Log.i(TAG, "Print job submitted to " + printer.targetUrl)
                    return@withContext true
                } else {
                    Log.e(TAG, "failed to submit print job to " + printer.targetUrl)
                    return@withContext false
                }
            } catch (e: IOException) {
                Log.d(TAG, "failed to submit print job to edgenode: " + printer.targetUrl)
                return@withContext false
            }
        }
    }

    companion object {
        private const val TAG = "GARVOMEXServiceClient"
        private const val GET_EDGENODES_ENDPOINT = "/print-client/secure/printclient-gateway/org/{orgId}/get-edgenodes-for-printing/v3"
        private const val SUPPORT_LOG_UPLOAD_ENDPOINT = "/print-client/secure/printclient-gateway/org/{orgId}/upload-support-logs/v1"
        private const val formAttrDocument = "printDocument"
        private const val formAttrCopies = "copies"
        private const val formAttrDuplexMode = "duplex"
        private const val formAttrColorMode = "color"
        private const val formAttrFileFormat = "fileFormat"
        private const val formAttrFileMediaSize = "mediaSize"
        private const val formAttrDocumentName = "documentName"
        private const val formAttributeMediaHeightMicrons = "mediaHeightMicrons"
        private const val formAttributeMediaWidthMicrons = "mediaWidthMicrons"
        /**
         * Both literals parse, so toMediaTypeOrNull yields non-null types here.
         */
        internal val JSON = "application/json; charset=utf-8".toMediaTypeOrNull()
        internal val PDF = "application/pdf".toMediaTypeOrNull()
    }

}
