/*
 * Passes MpsVirtualPrinter objects as a 64-bit handle rather than by value.
 */
package com.fenrilia.mps.core

import java.nio.ByteBuffer

public object FfiConverterTypeMpsVirtualPrinter: FfiConverter<MpsVirtualPrinter, Long> {
    /**
     * lower passes the result of uniffiCloneHandle. read and write wrap lift and lower around one
     * 8-byte long, which matches the fixed size of 8.
     */
    override fun lower(value: MpsVirtualPrinter): Long = value.uniffiCloneHandle()

    override fun lift(value: Long): MpsVirtualPrinter = MpsVirtualPrinter(UniffiWithHandle, value)

    override fun read(buf: ByteBuffer) = lift(buf.getLong())

    override fun allocationSize(value: MpsVirtualPrinter) = 8UL

    override fun write(value: MpsVirtualPrinter, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}
