/*
 * Runs one print end to end from the command line. main puts the arguments in a system property
 * and starts the run test through JUnit, because the test executes inside Robolectric. run reads
 * the PDF and the key=value options. It starts PrintCloudStub with the edge node online unless
 * --edge-offline is given, and stores the stub's cloud URL in BaseUrlStore. When jwt= is given it
 * stores the token and org so the service counts as signed in. It then discovers printers through
 * PrintSpooler, prints their capabilities, submits one job and reports the job's end state with
 * any message the service set.
 */
package com.garvomex.android.examples

import android.print.PrintAttributes
import android.print.PrintJobInfo
import com.garvomex.android.printerprovider.store.BaseUrlStore
import com.garvomex.android.printerprovider.store.GARVOMEXPrintServiceStore
import com.garvomex.android.printerprovider.store.UserJWT
import com.garvomex.android.stubs.PrintCloudStub
import java.io.File
import kotlin.concurrent.thread
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The print service's start: signs in as the app would (or not), starts the cloud and edge node
 * stand-ins, then plays the print spooler: discovery, then one job for the PDF given.
 *
 * Arguments: PDF [jwt=JWT org=ORG] [copies=1] [color=COLOR|MONOCHROME] [duplex=NONE|LONG_EDGE|SHORT_EDGE]
 * [media=ISO_A4] [--edge-offline]
 */
@RunWith(RobolectricTestRunner::class)
class PrintServiceExample {
    @Test
    fun run() {
        // The test runs in Robolectric's class loader, so the arguments come as a property.
        val args = System.getProperty(ARGS).split("\n")
        val context = RuntimeEnvironment.getApplication()
        val pdf = File(args.first()).readBytes()
        // Key is the text before the first "=" and value the rest, so "jwt=a=b" gives jwt to
        // "a=b". A repeated key keeps its last value. Flags without "=" are checked on args
        // directly.
        val options = args.drop(1).filter { "=" in it }.associate { it.substringBefore("=") to it.substringAfter("=") }
        PrintCloudStub(edgeOnline = "--edge-offline" !in args).use { stub ->
            println("cloud: ${stub.cloudUrl}, edge node: ${stub.edgeUrl}")
            // Stored before PrintSpooler binds the service below.
            BaseUrlStore().set(context, stub.cloudUrl)
            val jwt = options["jwt"]
            if (jwt != null) {
                // Room refuses the main thread.
                thread {
                    // A missing org is stored as the empty string; join makes the write finish
                    // before discovery starts.
                    GARVOMEXPrintServiceStore.getInstance(context).userJWTDao().setUserJWT(UserJWT(jwt, options["org"] ?: ""))
                }.join()
            }
            println(if (jwt == null) "signed out" else "signed in to org ${options["org"]}")

            val spooler = PrintSpooler(context)
            val printers = spooler.discover()
            println("printers found: ${printers.size}")
            for (printer in printers) {
                // A printer reported without capabilities throws here.
                val caps = printer.capabilities!!
                println("printer ${printer.name} (${printer.id.localId}), media sizes ${caps.mediaSizes.joinToString { it.id }}")
                // Both values are bit masks: duplex 7 is 1 + 2 + 4, that is all three modes.
                println("  colour modes ${caps.colorModes} (1 monochrome, 2 colour), duplex modes ${caps.duplexModes} (1 none, 2 long edge, 4 short edge)")
                println("  defaults: ${caps.defaults}")
            }

            // copies must parse as an integer, and an unknown color or duplex word makes getValue
            // throw.
            val job = spooler.print(
                pdf,
                name = File(args.first()).name,
                copies = options["copies"]?.toInt() ?: 1,
                colorMode = modes.getValue(options["color"] ?: "COLOR"),
                duplexMode = modes.getValue(options["duplex"] ?: "NONE"),
                mediaSize = PrintAttributes.MediaSize.getStandardMediaSizeById(options["media"] ?: "ISO_A4")
            )
            // Any other state, such as started when print's wait runs out, is shown by number.
            val state = if (job.state == PrintJobInfo.STATE_COMPLETED) "completed" else if (job.state == PrintJobInfo.STATE_FAILED) "failed" else "state ${job.state}"
            // The text is the error the service passed to setPrintJobState; nothing is appended
            // when it is null.
            println("print job $state${spooler.messages[job.id]?.let { ": $it" } ?: ""}")
        }
    }

    companion object {
        private const val ARGS = "example.args"
        /**
         * One table serves both the color and the duplex option.
         */
        private val modes = mapOf(
            "COLOR" to PrintAttributes.COLOR_MODE_COLOR, "MONOCHROME" to PrintAttributes.COLOR_MODE_MONOCHROME,
            "NONE" to PrintAttributes.DUPLEX_MODE_NONE, "LONG_EDGE" to PrintAttributes.DUPLEX_MODE_LONG_EDGE,
            "SHORT_EDGE" to PrintAttributes.DUPLEX_MODE_SHORT_EDGE
        )

        @JvmStatic
        fun main(arguments: Array<String>) {
            // Exit codes: 2 for usage, 1 when the test fails, 0 on success.
            if (arguments.isEmpty()) {
                System.err.println("usage: PrintServiceExample PDF [jwt=JWT org=ORG] [copies=N] [color=COLOR|MONOCHROME] [duplex=NONE|LONG_EDGE|SHORT_EDGE] [media=ISO_A4] [--edge-offline]")
                exitProcess(2)
            }
            System.setProperty(ARGS, arguments.joinToString("\n"))
            val result = JUnitCore.runClasses(PrintServiceExample::class.java)
            // JUnit catches run's exceptions, so their traces only reach the user through
            // result.failures.
            result.failures.forEach { System.err.println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
