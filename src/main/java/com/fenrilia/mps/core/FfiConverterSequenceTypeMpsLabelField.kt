/*
 * Converts a List<MpsLabelField>: a 4-byte item count, then each item as FfiConverterTypeMpsLabelField writes it.
 */
package com.fenrilia.mps.core

import java.nio.ByteBuffer

public object FfiConverterSequenceTypeMpsLabelField: FfiConverterRustBuffer<List<MpsLabelField>> {
    override fun read(buf: ByteBuffer): List<MpsLabelField> {
        // The count is a signed 4-byte int; each item then advances buf by its own encoded length,
        // so items can only be read in order.
        val len = buf.getInt()
        return List<MpsLabelField>(len) {
            FfiConverterTypeMpsLabelField.read(buf)
        }
    }

    override fun allocationSize(value: List<MpsLabelField>): ULong {
        val sizeForLength = 4UL
        // An empty list gives 4; e.g. three fields of 10 bytes each give 4 + 30 = 34.
        val sizeForItems = value.map { FfiConverterTypeMpsLabelField.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<MpsLabelField>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.iterator().forEach {
            FfiConverterTypeMpsLabelField.write(it, buf)
        }
    }
}
