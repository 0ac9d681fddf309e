/*
 * Converts a nullable MpsFontSource: one byte, 0 for null, or 1 followed by the value as
 * FfiConverterTypeMpsFontSource writes it.
 */
package com.fenrilia.mps.core

import java.nio.ByteBuffer

public object FfiConverterOptionalTypeMpsFontSource: FfiConverterRustBuffer<MpsFontSource?> {
    override fun read(buf: ByteBuffer): MpsFontSource? {
        // Consumes the flag byte before anything else; any non-zero flag, not only 1, counts as
        // present, and then the value's bytes follow straight after it.
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeMpsFontSource.read(buf)
    }

    override fun allocationSize(value: MpsFontSource?): ULong {
        if (value == null) {
            return 1UL
        } else {
            // One byte for the flag plus whatever the value's own converter asks for, so a null
            // costs exactly 1 byte.
            return 1UL + FfiConverterTypeMpsFontSource.allocationSize(value)
        }
    }

    override fun write(value: MpsFontSource?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeMpsFontSource.write(value, buf)
        }
    }
}
