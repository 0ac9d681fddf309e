/*
 * Converts a List<MpsLocalPrinter>: a 4-byte item count, then each item as FfiConverterTypeMpsLocalPrinter writes it.
 */
package com.fenrilia.mps.core

import java.nio.ByteBuffer

public object FfiConverterSequenceTypeMpsLocalPrinter: FfiConverterRustBuffer<List<MpsLocalPrinter>> {
    override fun read(buf: ByteBuffer): List<MpsLocalPrinter> {
        // List(len) runs the lambda once per index in order, so items come off buf in sequence; a
        // negative count makes List throw before any item is read.
        val len = buf.getInt()
        return List<MpsLocalPrinter>(len) {
            FfiConverterTypeMpsLocalPrinter.read(buf)
        }
    }

    override fun allocationSize(value: List<MpsLocalPrinter>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeMpsLocalPrinter.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<MpsLocalPrinter>, buf: ByteBuffer) {
        // value.size goes out first so read knows how many items to take before it starts.
        buf.putInt(value.size)
        value.iterator().forEach {
            FfiConverterTypeMpsLocalPrinter.write(it, buf)
        }
    }
}
