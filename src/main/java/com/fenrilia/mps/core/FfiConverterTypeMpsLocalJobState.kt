/*
 * Reads and writes MpsLocalJobState in a buffer: a required state string, then an optional error
 * code, an optional error message and an optional finish time. read, allocationSize and write go
 * through the fields in this same order. The two optional strings sit next to each other, so
 * reordering them would swap the code and the message without any error.
 */
package com.fenrilia.mps.core

import java.nio.ByteBuffer

object FfiConverterTypeMpsLocalJobState: FfiConverterRustBuffer<MpsLocalJobState> {
    override fun read(buf: ByteBuffer): MpsLocalJobState {
        return MpsLocalJobState(
            FfiConverterString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalLong.read(buf),
        )
    }

    override fun allocationSize(value: MpsLocalJobState): ULong {
        return (
            FfiConverterString.allocationSize(value.state) +
            FfiConverterOptionalString.allocationSize(value.errorCode) +
            FfiConverterOptionalString.allocationSize(value.errorMsg) +
            FfiConverterOptionalLong.allocationSize(value.finishedAt)
        )
    }

    override fun write(value: MpsLocalJobState, buf: ByteBuffer) {
        FfiConverterString.write(value.state, buf)
        FfiConverterOptionalString.write(value.errorCode, buf)
        FfiConverterOptionalString.write(value.errorMsg, buf)
        FfiConverterOptionalLong.write(value.finishedAt, buf)
    }
}
