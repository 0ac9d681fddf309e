/*
 * One snapshot of the virtual printer: whether it listens and on which port, whether its fonts are
 * ready, job and failure counts, and the last encoding and error, null until there is one.
 */
package com.fenrilia.mps.core

data class MpsVirtualPrinterStatus (
    var `listening`: kotlin.Boolean, 
    var `port`: kotlin.UShort, 
    var `fontsReady`: kotlin.Boolean, 
    var `jobs`: kotlin.ULong, 
    var `failed`: kotlin.ULong, 
    var `lastEncoding`: kotlin.String?, 
    var `lastError`: kotlin.String?
) {
    
    companion object
}
