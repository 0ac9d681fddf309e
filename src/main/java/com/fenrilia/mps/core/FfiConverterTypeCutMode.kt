/*
 * Serializes the CutMode sealed type to and from a byte buffer as a 4-byte integer tag followed by
 * the variant's fields. read, write and allocationSize must agree on the tag numbering (1 Full, 2
 * Partial, 3 FeedFull, 4 FeedPartial) and on field order, because allocationSize sizes the buffer
 * that write then fills.
 */
package com.fenrilia.mps.core

import java.nio.ByteBuffer

@Suppress("RedundantVisibilityModifier", "RedundantUnitExpression", "unused", "ObjectPropertyName", "ClassName")
public object FfiConverterTypeCutMode : FfiConverterRustBuffer<CutMode> {
    override fun read(buf: ByteBuffer): CutMode {
        // The tag is consumed first, so for tags 3 and 4 the buffer is left positioned at the dots
        // value. Any other tag, including 0, throws.
        return when (buf.getInt()) {
            1 -> CutMode.Full
            2 -> CutMode.Partial
            3 -> CutMode.FeedFull(
                FfiConverterUByte.read(buf),
                )
            4 -> CutMode.FeedPartial(
                FfiConverterUByte.read(buf),
                )
            else -> throw RuntimeException("invalid enum value, something is very wrong!!")
        }
    }

    /**
     * Only FeedFull and FeedPartial add a payload, the dots value, sized by FfiConverterUByte.
     * Full and Partial are just the 4-byte tag.
     */
    override fun allocationSize(value: CutMode): ULong = when (value) {
        is CutMode.Full -> (
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            4UL
            )
        is CutMode.Partial -> (
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            4UL
            )
        is CutMode.FeedFull -> (
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            4UL
            + FfiConverterUByte.allocationSize(value.dots)
            )
        is CutMode.FeedPartial -> (
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            4UL
            + FfiConverterUByte.allocationSize(value.dots)
            )
    }

    override fun write(value: CutMode, buf: ByteBuffer) {
        when (value) {
            is CutMode.Full -> {
                buf.putInt(1)
                Unit
            }
            is CutMode.Partial -> {
                buf.putInt(2)
                Unit
            }
            is CutMode.FeedFull -> {
                buf.putInt(3)
                FfiConverterUByte.write(value.dots, buf)
                Unit
            }
            is CutMode.FeedPartial -> {
                buf.putInt(4)
                FfiConverterUByte.write(value.dots, buf)
                Unit
            }
        }
    }
}
