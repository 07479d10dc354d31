/*
 * Tests the print service end to end under Robolectric. Each test points BaseUrlStore at its own
 * PrintCloudStub, usually signs in by storing a JWT and org, and drives the service through
 * PrintSpooler. Discovery tests check the printer and capabilities reported. The refresh test
 * checks what the store's target cache holds after each cloud answer. Job tests check which node
 * received the request, its headers and form fields, and the job's end state. On failure they also
 * check the message and the log upload. start and stop clear the store's singleton so no data
 * crosses tests.
 */
package com.garvomex.android.printerprovider

import android.print.PrintAttributes
import android.print.PrintJobInfo
import com.garvomex.android.examples.PrintSpooler
import com.garvomex.android.printerprovider.httpclient.msgs.Fingerprint
import com.garvomex.android.printerprovider.httpclient.msgs.Target
import com.garvomex.android.printerprovider.store.BaseUrlStore
import com.garvomex.android.printerprovider.store.GARVOMEXPrintServiceStore
import com.garvomex.android.printerprovider.store.UserJWT
import com.garvomex.android.stubs.PrintCloudStub
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * Discovery, target refresh and print jobs (edge node, cloud node, failure), through the
 * service's binder as the print spooler drives it.
 */
@RunWith(RobolectricTestRunner::class)
class PrintServiceTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new test instance per test, so each test gets its own stub, closed in stop.
     */
    private val stub = PrintCloudStub()
    /**
     * Only its size is checked, in the printDocument field.
     */
    private val pdf = "%PDF-1.4 test".toByteArray()
    private val errorMessage = "Could not print to PaperCut Printer. Please try again."

    @Before
    fun start() {
        // Drops a store instance left by an earlier test before this test's state is written.
        forgetStore()
        BaseUrlStore().set(context, stub.cloudUrl)
    }

    @After
    fun stop() {
        stub.close()
        forgetStore()
    }

    /**
     * Through onIo because Room refuses the main thread. jwt-1 and org-9 reappear below as the
     * Bearer header and in the log upload path.
     */
    private fun signIn() = onIo { store().userJWTDao().setUserJWT(UserJWT("jwt-1", "org-9")) }

    private fun store() = GARVOMEXPrintServiceStore.getInstance(context)

    /**
     * Waits up to 5 s for the next print request the stub received; !! fails the test if none
     * came.
     */
    private fun printed() = stub.printJobs.poll(5, TimeUnit.SECONDS)!!

    private fun port(url: String) = url.substringAfterLast(":").toInt()

    @Test
    fun discoveryReportsTheOnePrinterWithLetterDefaultInTheUS() {
        signIn()
        val printer = PrintSpooler(context).discover().single()
        assertEquals("PaperCut Printer", printer.name)
        assertEquals("GARVOMEX_VIRTUAL_QUEUE", printer.id.localId)
        val caps = printer.capabilities!!
        // Masks: colour 2 or monochrome 1 is 3, and duplex 7 is none 1 + long edge 2 + short edge
        // 4.
        assertEquals(PrintAttributes.COLOR_MODE_COLOR or PrintAttributes.COLOR_MODE_MONOCHROME, caps.colorModes)
        assertEquals(PrintAttributes.COLOR_MODE_COLOR, caps.defaults.colorMode)
        assertEquals(600, caps.resolutions.single().horizontalDpi)
        assertEquals(25, caps.mediaSizes.size)
        // Letter under Robolectric's default US locale; the fr-FR test below expects A4.
        assertEquals(PrintAttributes.MediaSize.NA_LETTER, caps.defaults.mediaSize)
        assertEquals(7, caps.duplexModes)
        assertEquals(PrintAttributes.DUPLEX_MODE_LONG_EDGE, caps.defaults.duplexMode)
    }

    @Test
    @Config(qualifiers = "fr-rFR")
    fun discoveryDefaultsToA4ElsewhereAndReportsNothingWhenSignedOut() {
        // Signed out, no printer is added, so discover waits the full 1.5 s and returns nothing.
        assertTrue(PrintSpooler(context).discover(waitMillis = 1500).isEmpty())
        signIn()
        // A second PrintSpooler binds a new service instance with an empty printers list.
        val printer = PrintSpooler(context).discover().single()
        assertEquals(PrintAttributes.MediaSize.ISO_A4, printer.capabilities!!.defaults.mediaSize)
    }

    @Test
    fun refreshCachesTheTargetsTheCloudLists() {
        signIn()
        // The assertions below expect this PRINTNODE target stored as EDGENODE with fingerprint
        // bytes 0, 1, 2.
        stub.targets = stub.targets + Target("node-3", listOf("https://node-3"), "PRINTNODE", Fingerprint("SHA-1", "AAEC"))
        PrintSpooler(context).discover()
        val dao = store().targetDao()
        val edges = onIo { dao.getEdgenodes() }.associateBy { it.id }
        assertEquals(listOf(stub.edgeUrl), edges.getValue("edge-1").targetAddresses)
        // The cache holds raw digest bytes: SHA-256 over the stub edge certificate's encoding.
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(stub.edgeCertificate.certificate.encoded), edges.getValue("edge-1").certFingerprint)
        assertEquals("EDGENODE", edges.getValue("node-3").nodeType)
        assertArrayEquals(byteArrayOf(0, 1, 2), edges.getValue("node-3").certFingerprint)
        assertEquals(listOf(stub.cloudUrl), onIo { dao.getCloudnodes() }.single().targetAddresses)

        // An empty answer keeps the cache; one without cloud nodes clears them and updates the rest.
        stub.targets = emptyList()
        // Each refresh is triggered by a discovery.
        PrintSpooler(context).discover()
        assertEquals(1, onIo { dao.getCloudnodes() }.size)
        // edge-1 now has a new address and no fingerprint, and no cloud node is listed.
        stub.targets = listOf(Target("edge-1", listOf("https://moved"), "EDGENODE", null))
        PrintSpooler(context).discover()
        assertTrue(onIo { dao.getCloudnodes() }.isEmpty())
        assertEquals(listOf("https://moved"), onIo { dao.getEdgenodes() }.first { it.id == "edge-1" }.targetAddresses)
    }

    @Test
    fun aJobGoesToTheEdgeNodeWithItsFieldsAndCompletes() {
        signIn()
        val spooler = PrintSpooler(context)
        spooler.discover()
        // Positional arguments: name, 2 copies, monochrome, short edge, Letter.
        val job = spooler.print(pdf, "report.pdf", 2, PrintAttributes.COLOR_MODE_MONOCHROME, PrintAttributes.DUPLEX_MODE_SHORT_EDGE, PrintAttributes.MediaSize.NA_LETTER)
        assertEquals(PrintJobInfo.STATE_COMPLETED, job.state)

        val request = printed()
        assertEquals(port(stub.edgeUrl), request.requestUrl!!.port)
        assertEquals("Bearer jwt-1", request.getHeader("Authorization"))
        // 16 letters or digits, a hyphen, then 14 digits.
        assertTrue(request.getHeader("GARVOMEX-PrintRequest-Id")!!.matches(Regex("[A-Za-z0-9]{16}-\\d{14}")))
        // Letter is 8.5 by 11 inches, that is 215900 by 279400 microns, sent as floats. Colour and
        // duplex go as names such as STANDARD_MONOCHROME.
        assertEquals(
            mapOf(
                "printDocument" to "${pdf.size} bytes", "documentName" to "report.pdf", "copies" to "2",
                "duplex" to "SHORT_EDGE", "color" to "STANDARD_MONOCHROME", "fileFormat" to "application/pdf",
                "mediaSize" to "NA_LETTER", "mediaHeightMicrons" to "279400.0", "mediaWidthMicrons" to "215900.0"
            ),
            PrintCloudStub.fields(request)
        )
    }

    @Test
    fun theMainThreadStaysFreeWhileAJobPrints() {
        signIn()
        // The stub answers after 3 s, so print's 500 ms wait ends with the job STARTED. await then
        // pumps the looper until the job completes, which shows the request did not block the main
        // thread.
        stub.printDelayMillis = 3000
        val spooler = PrintSpooler(context)
        spooler.discover()
        val job = spooler.print(pdf, waitMillis = 500)
        assertEquals(PrintJobInfo.STATE_STARTED, job.state)
        assertEquals(PrintJobInfo.STATE_COMPLETED, spooler.await(job).state)
    }

    @Test
    fun aJobGoesToTheCloudWhenTheEdgeNodeShowsAnotherCertificate() {
        signIn()
        // The fingerprint doesn't match the edge certificate's SHA-256 digest, so the job must
        // reach the cloud target.
        stub.targets = listOf(
            Target("edge-1", listOf(stub.edgeUrl), "EDGENODE", Fingerprint("SHA-256", "AAEC")),
            Target("cloud-1", listOf(stub.cloudUrl), "CLOUDNODE", null)
        )
        val spooler = PrintSpooler(context)
        spooler.discover()
        assertEquals(PrintJobInfo.STATE_COMPLETED, spooler.print(pdf).state)
        val request = printed()
        assertEquals(port(stub.cloudUrl), request.requestUrl!!.port)
        // The default DUPLEX_MODE_NONE is sent to the cloud as NO_DUPLEX.
        assertEquals("NO_DUPLEX", PrintCloudStub.fields(request)["duplex"])
    }

    @Test
    fun aJobGoesToTheCloudWhenTheEdgeNodeIsTooOld() {
        signIn()
        // The stub reports 0.9 as the edge node's version, and the job is expected at the cloud
        // instead.
        stub.rpcPrintVersion = "0.9"
        val spooler = PrintSpooler(context)
        spooler.discover()
        assertEquals(PrintJobInfo.STATE_COMPLETED, spooler.print(pdf, duplexMode = PrintAttributes.DUPLEX_MODE_LONG_EDGE).state)
        val request = printed()
        assertEquals(port(stub.cloudUrl), request.requestUrl!!.port)
        val fields = PrintCloudStub.fields(request)
        assertEquals("LONG_EDGE", fields["duplex"])
        assertEquals("STANDARD_COLOR", fields["color"])
    }

    @Test
    fun aJobWithNoTargetFailsAndUploadsTheLog() {
        signIn()
        val spooler = PrintSpooler(context)
        // No discovery ran, so no targets are cached and the job uses PrintSpooler's fallback
        // printer id.
        val job = spooler.print(pdf)
        assertEquals(PrintJobInfo.STATE_FAILED, job.state)
        assertEquals(errorMessage, spooler.messages[job.id])
        val upload = stub.logUploads.poll(5, TimeUnit.SECONDS)!!
        // The path carries org-9, the org stored by signIn.
        assertEquals("/print-client/secure/printclient-gateway/org/org-9/upload-support-logs/v1", upload.path)
        val body = upload.body.readUtf8()
        assertTrue(body, body.startsWith("{\"platform\":\"android\",\"logs\":"))
        // The log must hold both the failure reason and the line announcing the upload.
        assertTrue(body, body.contains("no active targets found") && body.contains("failed; uploading error log"))
    }

    @Test
    fun aJobThatThePrinterRefusesFails() {
        signIn()
        // The print request gets HTTP 500, and the job fails with the same message as when no
        // target exists.
        stub.printStatus = 500
        val spooler = PrintSpooler(context)
        spooler.discover()
        val job = spooler.print(pdf)
        assertEquals(PrintJobInfo.STATE_FAILED, job.state)
        assertEquals(errorMessage, spooler.messages[job.id])
    }
}
