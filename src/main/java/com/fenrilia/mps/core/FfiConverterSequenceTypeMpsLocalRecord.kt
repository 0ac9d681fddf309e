/*
 * Converts a List<MpsLocalRecord>: a 4-byte item count, then each item as FfiConverterTypeMpsLocalRecord writes it.
 */
package com.fenrilia.mps.core

import java.nio.ByteBuffer

public object FfiConverterSequenceTypeMpsLocalRecord: FfiConverterRustBuffer<List<MpsLocalRecord>> {
    override fun read(buf: ByteBuffer): List<MpsLocalRecord> {
        // Reading relies on write's order: the count first, then the items back to back with
        // nothing between them.
        val len = buf.getInt()
        return List<MpsLocalRecord>(len) {
            FfiConverterTypeMpsLocalRecord.read(buf)
        }
    }

    override fun allocationSize(value: List<MpsLocalRecord>): ULong {
        val sizeForLength = 4UL
        // Records are sized one by one since they may encode to different lengths; the 4 covers
        // the count.
        val sizeForItems = value.map { FfiConverterTypeMpsLocalRecord.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<MpsLocalRecord>, buf: ByteBuffer) {
        buf.putInt(value.size)
        // Items go out in list order, which read restores index by index.
        value.iterator().forEach {
            FfiConverterTypeMpsLocalRecord.write(it, buf)
        }
    }
}
