/*
 * Reads and writes an MpsLabel in a byte buffer as five fields in a fixed order: three unsigned
 * bytes, a string and a boolean. The read, allocationSize and write methods must all use this
 * order, because fields have no tags and are matched only by position.
 */
package com.fenrilia.mps.core

import java.nio.ByteBuffer

object FfiConverterTypeMpsLabel: FfiConverterRustBuffer<MpsLabel> {
    override fun read(buf: ByteBuffer): MpsLabel {
        // Each read takes the next bytes from buf, so the order of these arguments is the order of
        // the fields in the buffer.
        return MpsLabel(
            FfiConverterUByte.read(buf),
            FfiConverterUByte.read(buf),
            FfiConverterUByte.read(buf),
            FfiConverterString.read(buf),
            FfiConverterBoolean.read(buf),
        )
    }

    override fun allocationSize(value: MpsLabel): ULong {
        return (
            FfiConverterUByte.allocationSize(value.widthMm) +
            FfiConverterUByte.allocationSize(value.heightMm) +
            FfiConverterUByte.allocationSize(value.gapMm) +
            FfiConverterString.allocationSize(value.lang) +
            FfiConverterBoolean.allocationSize(value.flip)
        )
    }

    override fun write(value: MpsLabel, buf: ByteBuffer) {
        FfiConverterUByte.write(value.widthMm, buf)
        FfiConverterUByte.write(value.heightMm, buf)
        FfiConverterUByte.write(value.gapMm, buf)
        FfiConverterString.write(value.lang, buf)
        FfiConverterBoolean.write(value.flip, buf)
    }
}
