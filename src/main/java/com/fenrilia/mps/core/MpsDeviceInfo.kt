/*
 * Describes the device to the server; every field may be null when the device does not tell it.
 */
package com.fenrilia.mps.core

data class MpsDeviceInfo (
    var `manufacturer`: kotlin.String?, 
    var `model`: kotlin.String?, 
    var `hardware`: kotlin.String?, 
    var `androidSdk`: kotlin.UInt?, 
    var `serial`: kotlin.String?, 
    var `androidId`: kotlin.String?, 
    var `osVersion`: kotlin.String?, 
    var `chipset`: kotlin.String?, 
    var `mac`: kotlin.String?
) {
    
    companion object
}
