/*
 * How the printer cuts after a job: a full or partial cut, or either one after feeding the paper
 * by a number of dots.
 */
package com.fenrilia.mps.core

sealed class CutMode {
    
    object Full : CutMode()
    
    object Partial : CutMode()
    
    data class FeedFull(
        val `dots`: kotlin.UByte
    ) : CutMode() {
        companion object
    }
    
    data class FeedPartial(
        val `dots`: kotlin.UByte
    ) : CutMode() {
        companion object
    }
    
    companion object
}
