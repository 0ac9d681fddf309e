/*
 * Content to handle locally: a raw bitmap given by width, height and row bytes, or a trace label.
 */
package com.fenrilia.mps.core

sealed class MpsLocalContent {
    
    /**
     * Because rows is a ByteArray, data-class equality compares it by reference, not by its bytes.
     */
    data class Bitmap(
        val width: kotlin.UInt, 
        val height: kotlin.UInt, 
        val rows: kotlin.ByteArray
    ) : MpsLocalContent() {
        companion object
    }
    
    data class TraceLabel(
        val label: MpsTraceLabel
    ) : MpsLocalContent() {
        companion object
    }
    
    
}
