/*
 * Three duplex choices. getDuplexMode returns NO_DUPLEX when no duplex bit matches.
 */
package com.garvomex.android.printerprovider.printattributes

enum class DuplexMode {
    NO_DUPLEX,
    LONG_EDGE,
    SHORT_EDGE
}
