/*
 * Settings the agent starts with: server URL, data directory, agent version, cut mode, whether a
 * plain ws:// URL is allowed, and the device description.
 */
package com.fenrilia.mps.core

data class MpsConfig (
    var `serverUrl`: kotlin.String, 
    var `dataDir`: kotlin.String, 
    var `agentVersion`: kotlin.String, 
    var `cut`: CutMode, 
    var `allowInsecureWs`: kotlin.Boolean, 
    var `deviceInfo`: MpsDeviceInfo
) {
    
    companion object
}
