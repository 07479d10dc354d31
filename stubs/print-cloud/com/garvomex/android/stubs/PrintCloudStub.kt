// Stand-in for the print cloud and one edge node (see README, "Stand-ins"): both are servers
// outside this project. They listen on 127.0.0.1 only and print what they receive.
package com.garvomex.android.stubs

import com.garvomex.android.printerprovider.httpclient.msgs.Fingerprint
import com.garvomex.android.printerprovider.httpclient.msgs.GetTargetListResponse
import com.garvomex.android.printerprovider.httpclient.msgs.Target
import com.google.gson.Gson
import java.io.Closeable
import java.net.InetAddress
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.MultipartReader
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

/**
 * The cloud (plain HTTP) lists its targets, takes print jobs and support logs. The edge node
 * (HTTPS, with its own self-signed certificate) answers /status and takes print jobs. With
 * edgeOnline false nothing listens at the edge node's address.
 */
class PrintCloudStub(edgeOnline: Boolean = true, cloudPort: Int = 0, edgePort: Int = 0) : Closeable {
    private val address = InetAddress.getByName("127.0.0.1")
    private val cloud = MockWebServer()
    private val edge = MockWebServer()
    val edgeCertificate: HeldCertificate = HeldCertificate.Builder().addSubjectAlternativeName("127.0.0.1").build()

    /** The rpcPrintVersion the edge node reports, and the status both nodes answer /print with, after printDelayMillis. */
    @Volatile var rpcPrintVersion = "1.0"
    @Volatile var printStatus = 200
    @Volatile var printDelayMillis = 0L

    /** Each print job and each log upload received, in order. */
    val printJobs = LinkedBlockingQueue<RecordedRequest>()
    val logUploads = LinkedBlockingQueue<RecordedRequest>()

    val cloudUrl: String
    val edgeUrl: String

    /** What the cloud lists: by default the edge node and a cloud node at the cloud's address. */
    @Volatile var targets: List<Target>

    init {
        cloud.dispatcher = dispatcher("cloud")
        cloud.start(address, cloudPort)
        edge.useHttps(HandshakeCertificates.Builder().heldCertificate(edgeCertificate).build().sslSocketFactory(), false)
        edge.dispatcher = dispatcher("edge node")
        edge.start(address, edgePort)
        cloudUrl = "http://127.0.0.1:${cloud.port}"
        edgeUrl = "https://127.0.0.1:${edge.port}"
        if (!edgeOnline) {
            edge.shutdown()
        }
        targets = listOf(
            Target("edge-1", listOf(edgeUrl), "EDGENODE", Fingerprint("SHA-256", fingerprint(edgeCertificate))),
            Target("cloud-1", listOf(cloudUrl), "CLOUDNODE", null)
        )
    }

    private fun dispatcher(name: String) = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse {
            val path = request.path ?: ""
            println("$name: ${request.method} $path (Authorization: ${request.getHeader("Authorization")})")
            return when {
                name == "edge node" && path == "/status" -> {
                    printBody(request)
                    MockResponse().setBody("{\"rpcPrintVersion\": \"$rpcPrintVersion\"}")
                }
                path == "/print" -> {
                    println("$name: print request ${request.getHeader("GARVOMEX-PrintRequest-Id")}: ${fields(request)}")
                    printJobs.add(request)
                    MockResponse().setResponseCode(printStatus).setHeadersDelay(printDelayMillis, TimeUnit.MILLISECONDS)
                }
                name == "cloud" && path.endsWith("/get-edgenodes-for-printing/v3") ->
                    MockResponse().setBody(Gson().toJson(GetTargetListResponse(targets)))
                // Without a stored user the service sends its logs to the base address itself.
                name == "cloud" && (path.endsWith("/upload-support-logs/v1") || path == "/") -> {
                    printBody(request)
                    logUploads.add(request)
                    MockResponse()
                }
                else -> MockResponse().setResponseCode(404)
            }
        }
    }

    private fun printBody(request: RecordedRequest) {
        if (request.bodySize > 0) println("  body: ${request.body.clone().readUtf8()}")
    }

    override fun close() {
        cloud.shutdown()
        edge.shutdown()
    }

    companion object {
        /** The Base64 SHA-256 digest of a certificate, as the cloud lists it. */
        fun fingerprint(certificate: HeldCertificate): String =
            Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(certificate.certificate.encoded))

        /** A multipart request's fields by name; a file part gives its size in bytes. */
        fun fields(request: RecordedRequest): Map<String, String> {
            val boundary = request.getHeader("Content-Type")!!.substringAfter("boundary=")
            val fields = LinkedHashMap<String, String>()
            MultipartReader(request.body.clone(), boundary).use { reader ->
                while (true) {
                    val part = reader.nextPart() ?: break
                    val disposition = part.headers["Content-Disposition"]!!
                    val name = disposition.substringAfter("name=\"").substringBefore("\"")
                    val value = if ("filename=" in disposition) "${part.body.readByteArray().size} bytes" else part.body.readUtf8()
                    // A field sent twice keeps its first value.
                    fields.putIfAbsent(name, value)
                }
            }
            return fields
        }

        /** Runs the stand-ins until stopped: [--edge-offline] [CLOUD_PORT EDGE_PORT]. */
        @JvmStatic
        fun main(args: Array<String>) {
            val ports = args.filter { it != "--edge-offline" }.map { it.toInt() }
            val stub = PrintCloudStub("--edge-offline" !in args, ports.getOrElse(0) { 0 }, ports.getOrElse(1) { 0 })
            println("cloud: ${stub.cloudUrl}\nedge node: ${stub.edgeUrl}${if ("--edge-offline" in args) " (offline)" else ""}")
            Thread.currentThread().join()
        }
    }
}
