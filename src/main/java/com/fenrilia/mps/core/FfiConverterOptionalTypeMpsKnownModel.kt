/*
 * Converts a nullable MpsKnownModel: one byte, 0 for null, or 1 followed by the value as
 * FfiConverterTypeMpsKnownModel writes it.
 */
package com.fenrilia.mps.core

import java.nio.ByteBuffer

public object FfiConverterOptionalTypeMpsKnownModel: FfiConverterRustBuffer<MpsKnownModel?> {
    override fun read(buf: ByteBuffer): MpsKnownModel? {
        // The flag is read as a whole byte: 0 means null and leaves the buffer just past the flag;
        // anything else hands the rest to FfiConverterTypeMpsKnownModel.
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeMpsKnownModel.read(buf)
    }

    override fun allocationSize(value: MpsKnownModel?): ULong {
        if (value == null) {
            return 1UL
        } else {
            return 1UL + FfiConverterTypeMpsKnownModel.allocationSize(value)
        }
    }

    override fun write(value: MpsKnownModel?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            // Writing 1 and then the value keeps the layout read expects; allocationSize already
            // counted this flag byte.
            buf.put(1)
            FfiConverterTypeMpsKnownModel.write(value, buf)
        }
    }
}
