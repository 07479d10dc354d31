/*
 * Two color modes that getColorMode picks between from a job's mask.
 */
package com.garvomex.android.printerprovider.printattributes

enum class ColorMode {
    STANDARD_COLOR,
    STANDARD_MONOCHROME
}
