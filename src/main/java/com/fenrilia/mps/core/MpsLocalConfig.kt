/*
 * Local settings: data directory and cut mode; retention days and font source may be null.
 */
package com.fenrilia.mps.core

data class MpsLocalConfig (
    var dataDir: kotlin.String, 
    var cut: CutMode, 
    var retentionDays: kotlin.UInt?, 
    var fonts: MpsFontSource?
) {
    companion object
}
