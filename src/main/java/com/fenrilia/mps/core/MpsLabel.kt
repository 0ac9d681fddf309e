/*
 * Label width, height and gap in whole millimetres (UByte, 0 to 255), with language and flip flag.
 */
package com.fenrilia.mps.core

data class MpsLabel (
    var widthMm: kotlin.UByte,
    var heightMm: kotlin.UByte,
    var gapMm: kotlin.UByte,
    var lang: kotlin.String,
    var flip: kotlin.Boolean
) {
    companion object
}
