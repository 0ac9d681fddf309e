/*
 * Converts MpsException to and from a byte buffer as a 4-byte tag (1 Config, 2 Start) followed by
 * the variant's message string.
 */
package com.fenrilia.mps.core

import java.nio.ByteBuffer

@Suppress("RedundantVisibilityModifier", "RedundantUnitExpression", "unused", "ObjectPropertyName", "ClassName")
public object FfiConverterTypeMpsError : FfiConverterRustBuffer<MpsException> {
    override fun read(buf: ByteBuffer): MpsException {
        // Both variants carry one msg string, read right after the tag. An unknown tag throws
        // RuntimeException rather than producing an MpsException.
        return when (buf.getInt()) {
            1 -> MpsException.Config(FfiConverterString.read(buf))
            2 -> MpsException.Start(FfiConverterString.read(buf))
            else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
        }
    }

    /**
     * The size is the 4-byte tag plus the string converter's size for msg. It is computed the same
     * way for both variants, since each has exactly that one field.
     */
    override fun allocationSize(value: MpsException): ULong = when (value) {
        is MpsException.Config -> (
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            4UL
            + FfiConverterString.allocationSize(value.msg)
            )
        is MpsException.Start -> (
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            4UL
            + FfiConverterString.allocationSize(value.msg)
            )
    }

    override fun write(value: MpsException, buf: ByteBuffer) {
        when (value) {
            is MpsException.Config -> {
                buf.putInt(1)
                FfiConverterString.write(value.msg, buf)
                Unit
            }
            is MpsException.Start -> {
                buf.putInt(2)
                FfiConverterString.write(value.msg, buf)
                Unit
            }
        }
    }
}
