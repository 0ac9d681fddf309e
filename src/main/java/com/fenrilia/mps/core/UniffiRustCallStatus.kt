/*
 * JNA structure for the native call status: a one-byte code followed by an error buffer, in that
 * field order, so its layout matches what native code writes through the out pointer. Code 0 means
 * success, 1 means error and 2 means panic. Any other value makes all three checks return false.
 */
package com.fenrilia.mps.core

import com.sun.jna.Structure

/**
 * Error runtime.
 *
 * When calling into the Rust library, an `UniffiRustCallStatus` is passed as an out pointer.
 * The rust code will then set the pointee's `code` property.
 */

@Structure.FieldOrder("code", "error_buf")
@Suppress("ConstructorParameterNaming")
internal open class UniffiRustCallStatus : Structure() {
    @JvmField
    var code: Byte = 0

    @JvmField
    var error_buf: RustBuffer.ByValue = RustBuffer.ByValue()

    class ByValue : UniffiRustCallStatus(), Structure.ByValue
    fun isSuccess(): Boolean = code.toInt() == 0

    fun isError(): Boolean = code.toInt() == 1

    fun isPanic(): Boolean = code.toInt() == 2

    companion object {
        fun create(
            code: Byte,
            errorBuf: RustBuffer.ByValue,
        ): UniffiRustCallStatus.ByValue {
            val callStatus = UniffiRustCallStatus.ByValue()
            callStatus.code = code
            callStatus.error_buf = errorBuf
            return callStatus
        }
    }
}
