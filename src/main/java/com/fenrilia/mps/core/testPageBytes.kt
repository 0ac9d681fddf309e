/*
 * The bytes of a receipt test page for the given paper width in mm, ending with the cut the
 * CutMode names; a width the engine cannot lay out is MpsException.
 */
package com.fenrilia.mps.core

import com.sun.jna.Pointer

@Throws(MpsException::class)
fun `testPageBytes`(`paperMm`: kotlin.UByte, `cut`: CutMode): kotlin.ByteArray {
    val _status: Pointer = UniffiRustCallStatusBuffer.get()
    val _result = UniffiLib.uniffi_mps_agent_fn_func_test_page_bytes(
        FfiConverterUByte.lower(`paperMm`),
        FfiConverterTypeCutMode.lower(`cut`),_status)
    if (_status.getByte(0L) != 0.toByte()) {
        uniffiHandleCallError(MpsException.ErrorHandler, UniffiRustCallStatusBuffer.takeFailure(_status))
    }
    return FfiConverterByteArray.lift(_result)
}
