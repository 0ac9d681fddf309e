/*
 * Settings the virtual printer starts with: TCP port, paper width in mm, text encoding ("auto" or
 * a named one), data directory and server URL.
 */
package com.fenrilia.mps.core

data class MpsVirtualPrinterConfig (
    var `port`: kotlin.UShort, 
    var `paperMm`: kotlin.UByte, 
    var `encoding`: kotlin.String, 
    var `dataDir`: kotlin.String, 
    var `serverUrl`: kotlin.String
) {
    
    companion object
}
