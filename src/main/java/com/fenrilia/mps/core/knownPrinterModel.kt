/*
 * Brand, model and kind of a printer, from its IEEE 1284 device id, else its USB vendor id and
 * name; null when the engine knows nothing of it.
 */
package com.fenrilia.mps.core

import com.sun.jna.Pointer

fun `knownPrinterModel`(`deviceId`: kotlin.String?, `vid`: kotlin.UShort?, `name`: kotlin.String?): MpsKnownModel? {
    val _status: Pointer = UniffiRustCallStatusBuffer.get()
    val _result = UniffiLib.uniffi_mps_agent_fn_func_known_printer_model(
        FfiConverterOptionalString.lower(`deviceId`),
        FfiConverterOptionalUShort.lower(`vid`),
        FfiConverterOptionalString.lower(`name`),_status)
    if (_status.getByte(0L) != 0.toByte()) {
        uniffiHandleCallError(UniffiNullRustCallStatusErrorHandler, UniffiRustCallStatusBuffer.takeFailure(_status))
    }
    return FfiConverterOptionalTypeMpsKnownModel.lift(_result)
}
