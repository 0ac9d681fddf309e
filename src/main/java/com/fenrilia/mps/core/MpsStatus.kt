/*
 * Holds one mutable snapshot of device status: a connection string, optional registration, pairing
 * and identity fields, the public key, the last error, unsigned counts of printed and failed
 * pages, print events, and two maps keyed by printerId. Equality and copy cover every field.
 */
package com.fenrilia.mps.core

/**
 * 设备状态快照。
 *
 * `ssn` 是设备身份号。
 */
data class MpsStatus (
    var `connection`: kotlin.String, 
    /**
     * 注册设备 id；没有时为 null。
     */
    var `deviceId`: kotlin.String?, 
    var `pairingCode`: kotlin.String?, 
    var `pairingExpiresAt`: kotlin.Long?, 
    var `deviceState`: kotlin.String?, 
    /**
     * 设备身份号；没有时为 null。
     */
    var `ssn`: kotlin.String?, 
    /**
     * SSN 加空格的显示版；没有时为 null。
     */
    var `ssnGrouped`: kotlin.String?, 
    /**
     * 设备公钥。
     */
    var `publicKey`: kotlin.String, 
    /**
     * 最近一次错误信息；没有时为 null。
     */
    var `lastError`: kotlin.String?, 
    /**
     * 已成功打印的张数。
     */
    var `printed`: kotlin.ULong, 
    /**
     * 打印失败的张数。
     */
    var `failed`: kotlin.ULong, 
    /** 打印事件列表。 */
    var `events`: List<MpsPrintEvent>, 
    /**
     * printerId 到显示名的映射。
     */
    var `printerNames`: Map<String, String>, 
    /**
     * printerId 到标签的映射。
     */
    var `printerLabels`: Map<String, MpsLabel>
) {
    
    /**
     * The empty companion gives companion extension functions a receiver.
     */
    companion object
    
}
