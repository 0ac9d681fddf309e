/*
 * JNA structure for a byte buffer that the native library allocated: capacity, length and data
 * pointer, in that field order, which must match the native struct. alloc and free go through the
 * library's rustbuffer functions and check the call status like every other call. asByteBuffer
 * views the first len bytes big-endian, the byte order of every converter.
 */
package com.fenrilia.mps.core

import com.sun.jna.Pointer
import com.sun.jna.Structure
import java.nio.ByteBuffer
import java.nio.ByteOrder

@Structure.FieldOrder("capacity", "len", "data")
open class RustBuffer : Structure() {
    // Note: `capacity` and `len` are actually `ULong` values, but JVM only supports signed values.
    // When dealing with these fields, make sure to call `toULong()`.
    @JvmField var capacity: Long = 0
    @JvmField var len: Long = 0
    @JvmField var data: Pointer? = null

    class ByValue: RustBuffer(), Structure.ByValue
    class ByReference: RustBuffer(), Structure.ByReference

    /**
     * Copies the three fields of another buffer, e.g. into an out parameter that native code
     * passed to a callback; JNA writes them back to native memory when the callback returns.
     */
    internal fun setValue(other: RustBuffer) {
        capacity = other.capacity
        len = other.len
        data = other.data
    }

    companion object {
        internal fun alloc(size: ULong = 0UL): RustBuffer.ByValue {
            // Note: need to convert the size to a `Long` value to make this work with JVM.
            val status: Pointer = UniffiRustCallStatusBuffer.get()
            val buf = UniffiLib.ffi_mps_agent_rustbuffer_alloc(size.toLong(), status)
            if (status.getByte(0L) != 0.toByte()) {
                uniffiHandleCallError(UniffiNullRustCallStatusErrorHandler, UniffiRustCallStatusBuffer.takeFailure(status))
            }
            if (buf.data == null) {
                throw RuntimeException("RustBuffer.alloc() returned null data pointer (size=${size})")
            }
            return buf
        }

        internal fun free(buf: RustBuffer.ByValue) {
            val status: Pointer = UniffiRustCallStatusBuffer.get()
            UniffiLib.ffi_mps_agent_rustbuffer_free(buf, status)
            if (status.getByte(0L) != 0.toByte()) {
                uniffiHandleCallError(UniffiNullRustCallStatusErrorHandler, UniffiRustCallStatusBuffer.takeFailure(status))
            }
        }
    }

    @Suppress("TooGenericExceptionThrown")
    fun asByteBuffer(): ByteBuffer? =
        this.data?.getByteBuffer(0, this.len)?.also {
            it.order(ByteOrder.BIG_ENDIAN)
        }
}
