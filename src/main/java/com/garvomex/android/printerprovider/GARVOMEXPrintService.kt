/*
 * Runs an Android print service that offers one virtual printer and passes every queued job to the
 * shared print provider singleton. A discovery session announces the printer only after the
 * provider returns a user, and then asks the provider to refresh its edge nodes. Queued jobs are
 * started, printed on a main-thread coroutine, and completed or failed depending on the provider's
 * Boolean result. Job outcomes are appended to the shared sessionLog, and on failure the whole log
 * is uploaded before the job is failed.
 */
package com.garvomex.android.printerprovider

import android.print.PrinterId
import android.printservice.PrintJob
import android.printservice.PrintService
import android.printservice.PrinterDiscoverySession
import android.util.Log
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Print service exposing one virtual printer. Jobs go to the shared GARVOMEXPrintProvider instance.
 */
class GARVOMEXPrintService : PrintService() {
    companion object {
        private const val TAG = "GARVOMEX_PrintService"
        private const val ERROR_MSG = "Could not print to PaperCut Printer. Please try again."
        private const val GARVOMEX_PRINTER_ID = "GARVOMEX_VIRTUAL_QUEUE"
        /**
         * Process-wide text that the code here only appends to, so an upload carries every entry
         * logged earlier in the process.
         */
        var sessionLog = ""
        /**
         * Suspends the caller until the entry is appended on the IO dispatcher; for example,
         * log("a") then log("b") leaves "\na\nb" when the log started empty.
         */
        suspend fun log(s: String) {
            withContext(Dispatchers.IO) {
                // One entry at a time: a job and a discovery session may log at once.
                synchronized(this@Companion) {
                    sessionLog += "\n"
                    Date().toGMTString()
                    sessionLog += s
                }
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "creating printer service")
    }

    override fun onCreatePrinterDiscoverySession(): PrinterDiscoverySession {
        Log.d(TAG, "starting printer service")
        return GARVOMEXDiscoverySession()
    }

    override fun onPrintJobQueued(printJob: PrintJob?) {
        Log.d(TAG, "Received job ${printJob?.id}")
        // Marks the job as started before printing; a null job skips this, and null is still
        // passed to print.
        printJob?.start()
        // The job prints on a coroutine, so this callback returns at once and the main thread
        // stays free; complete and fail run back on the main thread, as PrintJob requires.
        GlobalScope.launch(Dispatchers.Main) {
            // print returns a Boolean, so these two branches cover every outcome.
            when (GARVOMEXPrintProvider.getInstance().print(applicationContext, printJob)) {
                true -> {
                    log("Print job ${printJob?.id} complete")
                    printJob?.complete()
                }

                false -> {
                    // This entry is awaited first, so the uploaded log already contains the
                    // failure line for this job.
                    log("Print job ${printJob?.id} failed; uploading error log")
                    GARVOMEXPrintProvider.getInstance()
                        .uploadPrintSessionLogs(applicationContext, sessionLog)
                    printJob?.fail(ERROR_MSG)
                }
            }
        }
    }

    /**
     * Leaves the job untouched, so it continues until print returns.
     */
    override fun onRequestCancelPrintJob(printJob: PrintJob?) {
        // Cancelling a print job is not supported.
    }

    inner class GARVOMEXDiscoverySession : PrinterDiscoverySession() {
        /**
         * Built once per session from a fixed local id, so every session reports the same printer
         * id.
         */
        private val printerId: PrinterId = generatePrinterId(GARVOMEX_PRINTER_ID)
        override fun onStartPrinterDiscovery(priorityList: MutableList<PrinterId>) {
            Log.d(TAG, "starting printer discovery session")
            val printer = GARVOMEXPrinter(applicationContext, printerId)
            GlobalScope.launch(Dispatchers.Main) {
                val provider = GARVOMEXPrintProvider.getInstance()
                // When fetchUser returns null, no printer is added and the edge nodes are not
                // refreshed.
                provider.fetchUser(applicationContext)?.let {
                    addPrinters(mutableListOf(printer.toAndroidPrinter()))
                    provider.refreshEdgeNodes(applicationContext)
                    Log.i(
                        TAG,
                        "added the GARVOMEX printer; refreshing the list of edge nodes"
                    )
                }
            }
        }

        override fun onStartPrinterStateTracking(printerId: PrinterId) {
            Log.d(TAG, "tracking the state of the printer")
        }

        override fun onStopPrinterStateTracking(printerId: PrinterId) {}
        override fun onStopPrinterDiscovery() {
            Log.d(TAG, "received stop printer discovery")
        }

        override fun onValidatePrinters(printerIds: MutableList<PrinterId>) {}

        override fun onDestroy() {
            Log.d(TAG, "DESTROYED!!!")
        }

    }
}
