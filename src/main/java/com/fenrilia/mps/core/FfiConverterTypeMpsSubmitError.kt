/*
 * Converts MpsSubmitException values to and from a byte buffer as a 4-byte variant tag followed by
 * that variant's message string. read picks the variant from the tag, allocationSize adds the tag
 * to the string's size, and write emits the same tag and then the string. All three must keep tags
 * 1 to 4 mapped to the same variants, or the other side decodes the wrong one.
 */
package com.fenrilia.mps.core

import java.nio.ByteBuffer

public object FfiConverterTypeMpsSubmitError : FfiConverterRustBuffer<MpsSubmitException> {
    override fun read(buf: ByteBuffer): MpsSubmitException {
        // Tags start at 1, not 0, so an unknown value, including 0, throws rather than falling
        // back to some default variant.
        return when(buf.getInt()) {
            1 -> MpsSubmitException.Invalid(FfiConverterString.read(buf))
            2 -> MpsSubmitException.NoFonts(FfiConverterString.read(buf))
            3 -> MpsSubmitException.Stopped(FfiConverterString.read(buf))
            4 -> MpsSubmitException.Journal(FfiConverterString.read(buf))
            else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
        }
    }

    /**
     * Every variant costs the same amount: 4 bytes for the Int tag plus the message's own encoded
     * size.
     */
    override fun allocationSize(value: MpsSubmitException): ULong {
        return when(value) {
            is MpsSubmitException.Invalid -> (
                4UL + FfiConverterString.allocationSize(value.msg)
            )
            is MpsSubmitException.NoFonts -> (
                4UL + FfiConverterString.allocationSize(value.msg)
            )
            is MpsSubmitException.Stopped -> (
                4UL + FfiConverterString.allocationSize(value.msg)
            )
            is MpsSubmitException.Journal -> (
                4UL + FfiConverterString.allocationSize(value.msg)
            )
        }
    }

    override fun write(value: MpsSubmitException, buf: ByteBuffer) {
        when(value) {
            is MpsSubmitException.Invalid -> {
                buf.putInt(1)
                FfiConverterString.write(value.msg, buf)
                Unit
            }
            is MpsSubmitException.NoFonts -> {
                buf.putInt(2)
                FfiConverterString.write(value.msg, buf)
                Unit
            }
            is MpsSubmitException.Stopped -> {
                buf.putInt(3)
                FfiConverterString.write(value.msg, buf)
                Unit
            }
            is MpsSubmitException.Journal -> {
                buf.putInt(4)
                FfiConverterString.write(value.msg, buf)
                Unit
            }
        }.let { /* this makes the `when` an expression, which ensures it is exhaustive */ }
    }
}
