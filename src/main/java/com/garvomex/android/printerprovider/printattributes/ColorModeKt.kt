@file:JvmName("ColorModeKt")

package com.garvomex.android.printerprovider.printattributes

import android.print.PrintAttributes
import android.printservice.PrintJob
import android.util.Log

private const val TAG = "GARVOMEX_ColorMode"

// Maps the job's color mode bit mask to a ColorMode; monochrome unless the color bit is set.
fun getColorMode(printJob: PrintJob?): ColorMode {
    val colorModeMask = printJob?.info?.attributes?.colorMode
    var mappedColorMode = ColorMode.STANDARD_MONOCHROME
    // Requires a job with info and attributes; any null in that chain throws here.
    colorModeMask!!.let {
        // A mask with both color and monochrome bits maps to STANDARD_COLOR.
        if (colorModeMask and PrintAttributes.COLOR_MODE_COLOR != 0)
            mappedColorMode = ColorMode.STANDARD_COLOR
    }
    Log.d(TAG, "converted color mode $colorModeMask to $mappedColorMode")
    return mappedColorMode
}
