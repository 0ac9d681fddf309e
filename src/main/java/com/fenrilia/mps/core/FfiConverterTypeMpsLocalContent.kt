/*
 * Reads and writes the MpsLocalContent variants, Bitmap and TraceLabel, in a buffer. Each value
 * starts with a 4-byte int tag that names its variant, followed by that variant's fields. read
 * chooses the variant from the tag, allocationSize counts the tag, and write puts the tag before
 * the fields.
 */
package com.fenrilia.mps.core

import java.nio.ByteBuffer

object FfiConverterTypeMpsLocalContent: FfiConverterRustBuffer<MpsLocalContent> {
    override fun read(buf: ByteBuffer): MpsLocalContent {
        // The tag is read first and picks the variant. Any value other than 1 or 2 means the
        // buffer is out of step, so the code throws instead of guessing.
        return when(buf.getInt()) {
            // Width and height are read before the row bytes, the same order that write uses.
            1 -> MpsLocalContent.Bitmap(
                FfiConverterUInt.read(buf),
                FfiConverterUInt.read(buf),
                FfiConverterByteArray.read(buf),
                )
            2 -> MpsLocalContent.TraceLabel(
                FfiConverterTypeMpsTraceLabel.read(buf),
                )
            else -> throw RuntimeException("invalid enum value, something is very wrong!!")
        }
    }

    /**
     * For example, a TraceLabel takes 4 bytes for its tag plus the size that its label converter
     * reports.
     */
    override fun allocationSize(value: MpsLocalContent): ULong {
        return when(value) {
            is MpsLocalContent.Bitmap -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL +
                    FfiConverterUInt.allocationSize(value.width) +
                    FfiConverterUInt.allocationSize(value.height) +
                    FfiConverterByteArray.allocationSize(value.rows)
                )
            }
            is MpsLocalContent.TraceLabel -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL +
                    FfiConverterTypeMpsTraceLabel.allocationSize(value.label)
                )
            }
        }
    }

    override fun write(value: MpsLocalContent, buf: ByteBuffer) {
        when(value) {
            is MpsLocalContent.Bitmap -> {
                // These tags must match the ones that read expects: 1 for Bitmap and 2 for
                // TraceLabel.
                buf.putInt(1)
                FfiConverterUInt.write(value.width, buf)
                FfiConverterUInt.write(value.height, buf)
                FfiConverterByteArray.write(value.rows, buf)
                Unit
            }
            is MpsLocalContent.TraceLabel -> {
                buf.putInt(2)
                FfiConverterTypeMpsTraceLabel.write(value.label, buf)
                Unit
            }
        }.let { /* this makes the `when` an expression, which ensures it is exhaustive */ }
    }
}
