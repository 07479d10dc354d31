/*
 * Plays the system print spooler against the app's PrintService under Robolectric. The constructor
 * finds the service answering PrintService.SERVICE_INTERFACE, creates and binds it, and registers
 * itself as its client. discover and print call the service's binder, then pump the main looper
 * until the service's callbacks have changed this object's state. The callbacks fill printers,
 * jobs and messages, and stream the current document when the service asks for job data. Nothing
 * is ever removed from these collections.
 */
package com.garvomex.android.examples

import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ParceledListSlice
import android.graphics.drawable.Icon
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.print.PrintAttributes
import android.print.PrintDocumentInfo
import android.print.PrintJobId
import android.print.PrintJobInfo
import android.print.PrinterId
import android.print.PrinterInfo
import android.printservice.IPrintService
import android.printservice.IPrintServiceClient
import android.printservice.PrintService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * Does the print spooler's part, as Android does it: finds the print service through its
 * manifest, binds it and drives it through the binder from onBind. As the spooler's client it
 * hands over the document and records the printers reported and each job's state.
 */
class PrintSpooler(context: Context) : IPrintServiceClient.Stub() {
    /**
     * Filled by onPrintersAdded; discover returns this same list, so repeated discoveries
     * accumulate entries.
     */
    val printers = mutableListOf<PrinterInfo>()
    /**
     * setPrintJobState mutates the stored PrintJobInfo in place; it is the object print returns,
     * so callers see later states.
     */
    val jobs = HashMap<PrintJobId, PrintJobInfo>()
    /**
     * A null error is stored too, replacing an earlier message for that job.
     */
    val messages = HashMap<PrintJobId, String?>()
    private val service: IPrintService
    private val component: ComponentName
    /**
     * writePrintJobData sends whatever print set last, whatever job id is asked for.
     */
    private var document = ByteArray(0)

    init {
        val intent = Intent(PrintService.SERVICE_INTERFACE)
        // single() throws unless exactly one manifest service answers the intent.
        val found = context.packageManager.queryIntentServices(intent, 0).single().serviceInfo
        component = ComponentName(found.packageName, found.name)
        intent.component = component
        val instance = Robolectric.buildService(Class.forName(found.name).asSubclass(Service::class.java), intent).create().get()
        service = IPrintService.Stub.asInterface(instance.onBind(intent))
        service.setClient(this)
        // Runs main-thread work the service posted while being bound and given its client.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Starts discovery; waits for the printer and the refresh after it, or for [waitMillis]. */
    fun discover(waitMillis: Long = 3000): List<PrinterInfo> {
        // Discovery counts as finished when one more printer-added log line appears than before
        // the call, so lines logged by earlier spoolers don't count.
        val refreshed = { ShadowLog.getLogs().count { it.msg.startsWith("added the GARVOMEX printer") } }
        val before = refreshed()
        service.createPrinterDiscoverySession()
        service.startPrinterDiscovery(ArrayList())
        // When no line appears, as when signed out, this waits the full waitMillis and returns
        // what was collected, possibly nothing.
        runMainThread(waitMillis) { refreshed() != before }
        return printers
    }

    /** Queues one job for the document; returns it once it completes or fails, or after [waitMillis]. */
    fun print(
        pdf: ByteArray,
        name: String = "document.pdf",
        copies: Int = 1,
        colorMode: Int = PrintAttributes.COLOR_MODE_COLOR,
        duplexMode: Int = PrintAttributes.DUPLEX_MODE_NONE,
        mediaSize: PrintAttributes.MediaSize = PrintAttributes.MediaSize.ISO_A4,
        waitMillis: Long = 10000
    ): PrintJobInfo {
        val id = PrintJobId()
        val info = PrintJobInfo()
        info.setId(id)
        info.setLabel(name)
        // Without a discovered printer the job still gets a printer id, with the virtual queue
        // local id, so jobs can be queued without discovery.
        info.setPrinterId(printers.firstOrNull()?.id ?: PrinterId(component, "GARVOMEX_VIRTUAL_QUEUE"))
        info.state = PrintJobInfo.STATE_QUEUED
        info.copies = copies
        info.attributes = PrintAttributes.Builder().setMediaSize(mediaSize).setColorMode(colorMode)
            .setDuplexMode(duplexMode).setResolution(PrintAttributes.Resolution("default", "default", 600, 600)).build()
        info.documentInfo = PrintDocumentInfo.Builder(name).setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build()
        // Stored before queuing so the service's getPrintJobInfo and setPrintJobState calls find
        // it.
        jobs[id] = info
        // Set before onPrintJobQueued, which can lead the service to request the data.
        document = pdf
        service.onPrintJobQueued(info)
        return await(info, waitMillis)
    }

    /** Runs the main thread until the job completes or fails, or for [waitMillis]. */
    fun await(job: PrintJobInfo, waitMillis: Long = 10000): PrintJobInfo {
        // The condition is checked after each pass, so at least one idle and one 20 ms sleep
        // always run.
        runMainThread(waitMillis) { job.state == PrintJobInfo.STATE_COMPLETED || job.state == PrintJobInfo.STATE_FAILED }
        return job
    }

    /** Runs the main thread's pending work until [done], or for [waitMillis]. */
    private fun runMainThread(waitMillis: Long, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + waitMillis
        do {
            shadowOf(Looper.getMainLooper()).idle()
            // The sleep gives the service's background threads time to post their results to the
            // main looper.
            Thread.sleep(20)
        } while (!done() && System.currentTimeMillis() < deadline)
    }

    /**
     * A copy, so later puts don't change the list the service holds.
     */
    override fun getPrintJobInfos(): List<PrintJobInfo> = ArrayList(jobs.values)

    override fun getPrintJobInfo(id: PrintJobId): PrintJobInfo? = jobs[id]

    override fun setPrintJobState(id: PrintJobId, state: Int, error: String?): Boolean {
        // An unknown id changes no state but still gets a messages entry; true is returned
        // regardless.
        jobs[id]?.state = state
        messages[id] = error
        return true
    }

    override fun writePrintJobData(fd: ParcelFileDescriptor, id: PrintJobId) {
        // Closing the descriptor after the write ends the data for the reader.
        ParcelFileDescriptor.AutoCloseOutputStream(fd).use { it.write(document) }
    }

    override fun onPrintersAdded(printers: ParceledListSlice<*>) {
        // No duplicate check: a printer reported twice appears twice.
        printers.list.forEach { this.printers.add(it as PrinterInfo) }
    }

    override fun setPrintJobTag(id: PrintJobId, tag: String?) = true

    override fun setProgress(id: PrintJobId, progress: Float) {}

    override fun setStatus(id: PrintJobId, status: CharSequence?) {}

    override fun setStatusRes(id: PrintJobId, res: Int, appPackageName: CharSequence?) {}

    override fun onPrintersRemoved(printers: ParceledListSlice<*>) {}

    override fun onCustomPrinterIconLoaded(printerId: PrinterId, icon: Icon?) {}
}
