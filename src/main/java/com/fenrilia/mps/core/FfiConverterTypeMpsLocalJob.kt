/*
 * Reads and writes an MpsLocalJob in a buffer as seven fields matched by position: the key and
 * printer strings, an optional label, an optional byte, a copies byte, the tagged content and an
 * optional long. Nested types use their own converters, so the content's variant tag and the
 * label's fields sit inline in the middle of this record.
 */
package com.fenrilia.mps.core

import java.nio.ByteBuffer

object FfiConverterTypeMpsLocalJob: FfiConverterRustBuffer<MpsLocalJob> {
    override fun read(buf: ByteBuffer): MpsLocalJob {
        // The read order must match the write order exactly. Nothing marks where one field ends,
        // so a mismatch would misread every field after it.
        return MpsLocalJob(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterOptionalTypeMpsLabel.read(buf),
            FfiConverterOptionalUByte.read(buf),
            FfiConverterUByte.read(buf),
            FfiConverterTypeMpsLocalContent.read(buf),
            FfiConverterOptionalLong.read(buf),
        )
    }

    override fun allocationSize(value: MpsLocalJob): ULong {
        return (
            FfiConverterString.allocationSize(value.key) +
            FfiConverterString.allocationSize(value.printer) +
            FfiConverterOptionalTypeMpsLabel.allocationSize(value.label) +
            FfiConverterOptionalUByte.allocationSize(value.paperMm) +
            FfiConverterUByte.allocationSize(value.copies) +
            FfiConverterTypeMpsLocalContent.allocationSize(value.content) +
            FfiConverterOptionalLong.allocationSize(value.expiresAt)
        )
    }

    override fun write(value: MpsLocalJob, buf: ByteBuffer) {
        FfiConverterString.write(value.key, buf)
        FfiConverterString.write(value.printer, buf)
        FfiConverterOptionalTypeMpsLabel.write(value.label, buf)
        FfiConverterOptionalUByte.write(value.paperMm, buf)
        FfiConverterUByte.write(value.copies, buf)
        FfiConverterTypeMpsLocalContent.write(value.content, buf)
        FfiConverterOptionalLong.write(value.expiresAt, buf)
    }
}
