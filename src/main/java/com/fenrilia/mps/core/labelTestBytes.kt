/*
 * The bytes of a test label in the printer language and size the label names; a label the engine
 * cannot build is MpsException.
 */
package com.fenrilia.mps.core

import com.sun.jna.Pointer

@Throws(MpsException::class)
fun `labelTestBytes`(`label`: MpsLabel): kotlin.ByteArray {
    val _status: Pointer = UniffiRustCallStatusBuffer.get()
    val _result = UniffiLib.uniffi_mps_agent_fn_func_label_test_bytes(
        FfiConverterTypeMpsLabel.lower(`label`),_status)
    if (_status.getByte(0L) != 0.toByte()) {
        uniffiHandleCallError(MpsException.ErrorHandler, UniffiRustCallStatusBuffer.takeFailure(_status))
    }
    return FfiConverterByteArray.lift(_result)
}
