/*
 * Maps each MpsSymbology constant to a 4-byte integer equal to its ordinal plus one, so reordering
 * the constants changes the encoding.
 */
package com.fenrilia.mps.core

import java.nio.ByteBuffer

public object FfiConverterTypeMpsSymbology: FfiConverterRustBuffer<MpsSymbology> {
    override fun read(buf: ByteBuffer) = try {
        // For example, tag 2 reads values()[1]; a tag of 0 or a tag past the last constant throws.
        MpsSymbology.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: MpsSymbology) = 4UL

    override fun write(value: MpsSymbology, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
