/*
 * Turns a print job's duplex bit mask into a DuplexMode and logs the result. Below API 23 the job
 * is never read and the result is NO_DUPLEX.
 */
@file:JvmName("DuplexModeKt")

package com.garvomex.android.printerprovider.printattributes

import android.os.Build
import android.print.PrintAttributes
import android.printservice.PrintJob
import android.util.Log

private const val TAG: String = "GARVOMEX_DuplexMode"

fun getDuplexMode(printJob: PrintJob?): DuplexMode {
    var mappedDuplexMode = DuplexMode.NO_DUPLEX
    // Duplex attributes are only available from API 23 on
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
        val duplexModeMask = printJob?.info?.attributes?.duplexMode
        duplexModeMask!!.let {
            if (it and PrintAttributes.DUPLEX_MODE_LONG_EDGE != 0)
                mappedDuplexMode = DuplexMode.LONG_EDGE
            // The short-edge test runs second, so it wins. For example, a mask with both bits set
            // gives SHORT_EDGE.
            if (it and PrintAttributes.DUPLEX_MODE_SHORT_EDGE != 0)
                mappedDuplexMode = DuplexMode.SHORT_EDGE
        }
        Log.d(TAG, "converting duplex mode $duplexModeMask to $mappedDuplexMode")
    }
    return mappedDuplexMode
}
