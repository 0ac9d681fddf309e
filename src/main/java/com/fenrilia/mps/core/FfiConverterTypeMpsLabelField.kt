/*
 * Reads and writes an MpsLabelField, a pair of strings, in a buffer. The name is always written
 * before the value and read back in that order, so changing the order on one side only would swap
 * the two strings without any error.
 */
package com.fenrilia.mps.core

import java.nio.ByteBuffer

object FfiConverterTypeMpsLabelField: FfiConverterRustBuffer<MpsLabelField> {
    override fun read(buf: ByteBuffer): MpsLabelField {
        return MpsLabelField(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
        )
    }

    override fun allocationSize(value: MpsLabelField): ULong {
        return (
            FfiConverterString.allocationSize(value.name) +
            FfiConverterString.allocationSize(value.value)
        )
    }

    override fun write(value: MpsLabelField, buf: ByteBuffer) {
        FfiConverterString.write(value.name, buf)
        FfiConverterString.write(value.value, buf)
    }
}
