/*
 * Serializes MpsFontSource as a 4-byte tag followed by its string fields: tag 1 is Dir with a
 * path, and tag 2 is Download with baseUrl then cacheDir. allocationSize reserves the space that
 * write then fills, so both must cover the same fields.
 */
package com.fenrilia.mps.core

import java.nio.ByteBuffer

@Suppress("RedundantVisibilityModifier", "RedundantUnitExpression", "unused", "ObjectPropertyName", "ClassName")
public object FfiConverterTypeMpsFontSource : FfiConverterRustBuffer<MpsFontSource> {
    override fun read(buf: ByteBuffer): MpsFontSource {
        return when (buf.getInt()) {
            1 -> MpsFontSource.Dir(
                FfiConverterString.read(buf),
                )
            // The two strings are read by position, so baseUrl must be written before cacheDir, as
            // write does. Reversing either side would silently swap the values.
            2 -> MpsFontSource.Download(
                FfiConverterString.read(buf),
                FfiConverterString.read(buf),
                )
            else -> throw RuntimeException("invalid enum value, something is very wrong!!")
        }
    }

    /**
     * Download is 4 bytes plus both strings' sizes; Dir is 4 bytes plus the size of path.
     */
    override fun allocationSize(value: MpsFontSource): ULong = when (value) {
        is MpsFontSource.Dir -> (
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            4UL
            + FfiConverterString.allocationSize(value.path)
            )
        is MpsFontSource.Download -> (
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            4UL
            + FfiConverterString.allocationSize(value.baseUrl)
            + FfiConverterString.allocationSize(value.cacheDir)
            )
    }

    override fun write(value: MpsFontSource, buf: ByteBuffer) {
        when (value) {
            is MpsFontSource.Dir -> {
                buf.putInt(1)
                FfiConverterString.write(value.path, buf)
                Unit
            }
            is MpsFontSource.Download -> {
                buf.putInt(2)
                FfiConverterString.write(value.baseUrl, buf)
                FfiConverterString.write(value.cacheDir, buf)
                Unit
            }
        }
    }
}
