/*
 * Describes the single virtual printer as a PrinterInfo, building its capabilities anew on each
 * toAndroidPrinter call. The capabilities offer colour and monochrome (colour by default), one
 * 600x600 resolution, a fixed list of media sizes whose default depends on the device locale, and
 * duplex modes from API level M upward. The context is used only to read that locale.
 */
package com.garvomex.android.printerprovider

import android.content.Context
import android.os.Build
import android.print.PrintAttributes
import android.print.PrintAttributes.MediaSize
import android.print.PrintAttributes.Resolution
import android.print.PrinterCapabilitiesInfo
import android.print.PrinterId
import android.print.PrinterInfo
import android.util.Log
import java.util.Locale

class GARVOMEXPrinter(private val context: Context, private val printerId: PrinterId) {
    companion object {
        private const val TAG = "GARVOMEX_PRINTER"
        private const val GARVOMEX_PRINTER_NAME = "PaperCut Printer"
        /**
         * Sizes are added in this order, and exactly one of them is marked as the default.
         */
        private val SUPPORTED_MEDIA_SIZES = listOf(
            MediaSize.ISO_A4,
            MediaSize.NA_LETTER, MediaSize.NA_LEGAL, MediaSize.NA_INDEX_5X8,
            MediaSize.NA_LEDGER, MediaSize.ISO_A0, MediaSize.ISO_A1, MediaSize.ISO_A2, MediaSize.ISO_A3,
            MediaSize.ISO_A6, MediaSize.ISO_A7, MediaSize.ISO_A8, MediaSize.ISO_A9, MediaSize.ISO_A10,
            MediaSize.JIS_B0, MediaSize.JIS_B1, MediaSize.JIS_B2, MediaSize.JIS_B3, MediaSize.JIS_B4,
            MediaSize.JIS_B5, MediaSize.JIS_B6, MediaSize.JIS_B7, MediaSize.JIS_B8, MediaSize.JIS_B9,
            MediaSize.JIS_B10
        )

        private val defaultResolution = Resolution("default", "default", 600, 600)
    }

    private fun getCapabilities(): PrinterCapabilitiesInfo {
        Log.d(TAG, "returning printer caps")
        val builder = PrinterCapabilitiesInfo.Builder(printerId)
        // The first argument is the bitmask of supported modes; the second is the default and lies
        // within that mask.
        builder.setColorModes(
            PrintAttributes.COLOR_MODE_COLOR or PrintAttributes.COLOR_MODE_MONOCHROME,
            PrintAttributes.COLOR_MODE_COLOR
        )

        builder.addResolution(defaultResolution, true)

        // The locales list is read only above M; on M and below, the single configuration locale
        // is used.
        val locale =
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) context.resources.configuration.locales[0] else context.resources.configuration.locale
        Log.d(TAG, "device locale: ${locale.displayCountry}")

        // Add media size options.
        // Letter is the default in the US and Canada, A4 everywhere else.
        val localeIsUSOrCanada =
            (locale.country == Locale.CANADA.country) || (locale.country == Locale.US.country)
        // For example, a locale with country "CA" makes NA_LETTER the default, while "FR" or a
        // locale with no country makes ISO_A4 the default.
        for (mediaSize in SUPPORTED_MEDIA_SIZES) {
            if (localeIsUSOrCanada)
                builder.addMediaSize(mediaSize, mediaSize == MediaSize.NA_LETTER)
            else
                builder.addMediaSize(mediaSize, mediaSize == MediaSize.ISO_A4)
        }

        // Add duplex options.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Below M no duplex modes are set, so the printer reports none.
            builder.setDuplexModes(
                PrintAttributes.DUPLEX_MODE_NONE or PrintAttributes.DUPLEX_MODE_LONG_EDGE or PrintAttributes.DUPLEX_MODE_SHORT_EDGE,
                PrintAttributes.DUPLEX_MODE_LONG_EDGE
            )
        }
        return builder.build()
    }

    fun toAndroidPrinter(): PrinterInfo {
        Log.d(TAG, "generating PrinterInfo object")
        // The status is always reported as idle, whatever state the provider is in.
        return PrinterInfo.Builder(printerId, GARVOMEX_PRINTER_NAME, PrinterInfo.STATUS_IDLE)
            .setCapabilities(getCapabilities()).build()
    }
}
