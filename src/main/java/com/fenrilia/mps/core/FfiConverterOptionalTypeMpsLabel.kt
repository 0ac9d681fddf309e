/*
 * Converts a nullable MpsLabel: one byte, 0 for null, or 1 followed by the value as
 * FfiConverterTypeMpsLabel writes it.
 */
package com.fenrilia.mps.core

import java.nio.ByteBuffer

public object FfiConverterOptionalTypeMpsLabel: FfiConverterRustBuffer<MpsLabel?> {
    override fun read(buf: ByteBuffer): MpsLabel? {
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeMpsLabel.read(buf)
    }

    override fun allocationSize(value: MpsLabel?): ULong {
        if (value == null) {
            return 1UL
        } else {
            return 1UL + FfiConverterTypeMpsLabel.allocationSize(value)
        }
    }

    override fun write(value: MpsLabel?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeMpsLabel.write(value, buf)
        }
    }
}
