/*
 * Gives each thread its own zeroed native memory, sized as one UniffiRustCallStatus, to pass as
 * uniffi_out_err, so calls on different threads never share a status. After a failure, takeFailure
 * copies the status into a fresh structure and zeroes the code byte, so the next call on that
 * thread starts from a success code.
 */
package com.fenrilia.mps.core

import com.sun.jna.Memory
import com.sun.jna.Pointer

internal object UniffiRustCallStatusBuffer {
    private val size = UniffiRustCallStatus().size()

    private val buffer = object : ThreadLocal<Memory>() {
        override fun initialValue(): Memory {
            val m = Memory(size.toLong())
            m.clear()
            return m
        }
    }

    fun get(): Pointer = buffer.get()!!

    /**
     * Copies the call status out of the given buffer and resets its code so the buffer can be reused.
     */
    fun takeFailure(status: Pointer): UniffiRustCallStatus {
        val callStatus = UniffiRustCallStatus()

        callStatus.pointer.write(0L, status.getByteArray(0L, size), 0, size)
        callStatus.read()
        status.setByte(0L, 0)
        return callStatus
    }
}
