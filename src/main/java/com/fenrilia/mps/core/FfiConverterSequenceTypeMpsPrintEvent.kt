/*
 * Converts a List<MpsPrintEvent>: a 4-byte item count, then each item as FfiConverterTypeMpsPrintEvent writes it.
 */
package com.fenrilia.mps.core

import java.nio.ByteBuffer

public object FfiConverterSequenceTypeMpsPrintEvent: FfiConverterRustBuffer<List<MpsPrintEvent>> {
    override fun read(buf: ByteBuffer): List<MpsPrintEvent> {
        // The count comes from the same 4 bytes that write fills with value.size, so an empty list
        // reads back as zero items.
        val len = buf.getInt()
        return List<MpsPrintEvent>(len) {
            FfiConverterTypeMpsPrintEvent.read(buf)
        }
    }

    override fun allocationSize(value: List<MpsPrintEvent>): ULong {
        val sizeForLength = 4UL
        // Summed per event; e.g. two events of 12 and 20 bytes give 4 + 12 + 20 = 36.
        val sizeForItems = value.map { FfiConverterTypeMpsPrintEvent.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<MpsPrintEvent>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.iterator().forEach {
            FfiConverterTypeMpsPrintEvent.write(it, buf)
        }
    }
}
