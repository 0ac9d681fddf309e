/*
 * Picks the machine-code symbology, either the two-dimensional QR code or the linear Code 128.
 */
package com.fenrilia.mps.core

/** 码制：QR 或 Code 128。 */
enum class MpsSymbology {
    /** QR 二维码。 */
    QR,
    /** Code 128 一维码。 */
    CODE128;
    
    companion object
}
