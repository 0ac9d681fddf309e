/*
 * Converts a nullable MpsLocalJobState: one byte, 0 for null, or 1 followed by the value as
 * FfiConverterTypeMpsLocalJobState writes it.
 */
package com.fenrilia.mps.core

import java.nio.ByteBuffer

/**
 * Any tag byte other than 0 counts as present, so only 0 yields null; the tag is consumed either
 * way, leaving buf at whatever follows.
 */
public object FfiConverterOptionalTypeMpsLocalJobState: FfiConverterRustBuffer<MpsLocalJobState?> {
    override fun read(buf: ByteBuffer): MpsLocalJobState? {
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeMpsLocalJobState.read(buf)
    }

    override fun allocationSize(value: MpsLocalJobState?): ULong {
        if (value == null) {
            return 1UL
        } else {
            // The extra 1 is the tag byte that write puts first, so this stays equal to what write
            // emits for the same value.
            return 1UL + FfiConverterTypeMpsLocalJobState.allocationSize(value)
        }
    }

    override fun write(value: MpsLocalJobState?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeMpsLocalJobState.write(value, buf)
        }
    }
}
