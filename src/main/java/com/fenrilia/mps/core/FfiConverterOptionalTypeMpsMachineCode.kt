/*
 * Converts a nullable MpsMachineCode: one byte, 0 for null, or 1 followed by the value as
 * FfiConverterTypeMpsMachineCode writes it.
 */
package com.fenrilia.mps.core

import java.nio.ByteBuffer

public object FfiConverterOptionalTypeMpsMachineCode: FfiConverterRustBuffer<MpsMachineCode?> {
    override fun read(buf: ByteBuffer): MpsMachineCode? {
        // Exactly one tag byte is read before deciding; for null nothing more is consumed, so the
        // next read starts right after the tag.
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeMpsMachineCode.read(buf)
    }

    override fun allocationSize(value: MpsMachineCode?): ULong {
        if (value == null) {
            return 1UL
        } else {
            return 1UL + FfiConverterTypeMpsMachineCode.allocationSize(value)
        }
    }

    /**
     * Tag then value, the order read expects; a present value costs 1 byte plus what
     * FfiConverterTypeMpsMachineCode.allocationSize reports.
     */
    override fun write(value: MpsMachineCode?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeMpsMachineCode.write(value, buf)
        }
    }
}
