/*
 * Names where fonts come from: an existing local directory, or a download from a base URL into a
 * cache directory.
 */
package com.fenrilia.mps.core

sealed class MpsFontSource {
    
    data class Dir(
        val path: kotlin.String
    ) : MpsFontSource() {
        companion object
    }
    
    data class Download(
        val baseUrl: kotlin.String, 
        val cacheDir: kotlin.String
    ) : MpsFontSource() {
        companion object
    }
    
    
}
