/*
 * Passes MpsLocalPrint across as a Long handle instead of by value. In a buffer the handle always
 * takes a fixed 8 bytes.
 */
package com.fenrilia.mps.core

import java.nio.ByteBuffer

object FfiConverterTypeMpsLocalPrint: FfiConverter<MpsLocalPrint, Long> {
    /**
     * Lowering passes a cloned handle, not the object's own handle.
     */
    override fun lower(value: MpsLocalPrint): Long {
        return value.uniffiCloneHandle()
    }

    override fun lift(value: Long): MpsLocalPrint {
        return MpsLocalPrint(UniffiWithHandle, value)
    }

    override fun read(buf: ByteBuffer): MpsLocalPrint {
        return lift(buf.getLong())
    }

    override fun allocationSize(value: MpsLocalPrint) = 8UL

    override fun write(value: MpsLocalPrint, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}
