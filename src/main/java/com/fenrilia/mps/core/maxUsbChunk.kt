/*
 * The bulk-transfer chunk size, in bytes, that USB writes use.
 */
package com.fenrilia.mps.core

import com.sun.jna.Pointer

fun `maxUsbChunk`(): kotlin.Int {
    val _status: Pointer = UniffiRustCallStatusBuffer.get()
    val _result = UniffiLib.uniffi_mps_agent_fn_func_max_usb_chunk(_status)
    if (_status.getByte(0L) != 0.toByte()) {
        uniffiHandleCallError(UniffiNullRustCallStatusErrorHandler, UniffiRustCallStatusBuffer.takeFailure(_status))
    }
    return FfiConverterInt.lift(_result)
}
