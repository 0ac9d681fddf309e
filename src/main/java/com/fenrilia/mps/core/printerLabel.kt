/*
 * The label parameters reported for a printer key among the server's labels, given how many
 * printers are attached; null when none applies.
 */
package com.fenrilia.mps.core

import com.sun.jna.Pointer

fun `printerLabel`(`labels`: Map<kotlin.String, MpsLabel>, `key`: kotlin.String, `printerCount`: kotlin.UInt): MpsLabel? {
    val _status: Pointer = UniffiRustCallStatusBuffer.get()
    val _result = UniffiLib.uniffi_mps_agent_fn_func_printer_label(
        FfiConverterMapStringTypeMpsLabel.lower(`labels`),
        FfiConverterString.lower(`key`),
        FfiConverterUInt.lower(`printerCount`),_status)
    if (_status.getByte(0L) != 0.toByte()) {
        uniffiHandleCallError(UniffiNullRustCallStatusErrorHandler, UniffiRustCallStatusBuffer.takeFailure(_status))
    }
    return FfiConverterOptionalTypeMpsLabel.lift(_result)
}
