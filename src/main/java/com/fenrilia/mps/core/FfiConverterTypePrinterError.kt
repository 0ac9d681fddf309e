/*
 * Converts PrinterException values to and from a byte buffer as a 4-byte variant tag followed by
 * that variant's message string. Tags 1 to 6 are PermissionDenied, Disconnected, WriteFailed,
 * PaperOut, CoverOpen and TargetNotFound; read, allocationSize and write must keep that mapping,
 * or the other side decodes the wrong variant.
 */
package com.fenrilia.mps.core

import java.nio.ByteBuffer

/**
 * Every variant carries only a message, so each one encodes as 4 tag bytes plus one string, and
 * the tag alone decides which PrinterException subclass read builds.
 */
public object FfiConverterTypePrinterError : FfiConverterRustBuffer<PrinterException> {
    override fun read(buf: ByteBuffer): PrinterException {
        // The tag is consumed before the message, so buf must sit at the tag; any value outside 1
        // to 6, including 0, throws RuntimeException and leaves the message unread.
        return when(buf.getInt()) {
            // FfiConverterString.read takes a 4-byte byte count then that many UTF-8 bytes; e.g.
            // the message "jam" is 00 00 00 03 followed by three bytes.
            1 -> PrinterException.PermissionDenied(FfiConverterString.read(buf))
            2 -> PrinterException.Disconnected(FfiConverterString.read(buf))
            3 -> PrinterException.WriteFailed(FfiConverterString.read(buf))
            4 -> PrinterException.PaperOut(FfiConverterString.read(buf))
            5 -> PrinterException.CoverOpen(FfiConverterString.read(buf))
            6 -> PrinterException.TargetNotFound(FfiConverterString.read(buf))
            else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
        }
    }

    override fun allocationSize(value: PrinterException): ULong {
        // Every branch gives the same estimate: 4 for the tag plus
        // FfiConverterString.allocationSize, itself 4 plus 3 per UTF-16 unit; e.g. a 5-char
        // message gives 4 + 4 + 15 = 23, which may exceed what write emits since UTF-8 is often
        // shorter.
        return when(value) {
            is PrinterException.PermissionDenied -> (
                4UL + FfiConverterString.allocationSize(value.msg)
            )
            is PrinterException.Disconnected -> (
                4UL + FfiConverterString.allocationSize(value.msg)
            )
            is PrinterException.WriteFailed -> (
                4UL + FfiConverterString.allocationSize(value.msg)
            )
            is PrinterException.PaperOut -> (
                4UL + FfiConverterString.allocationSize(value.msg)
            )
            is PrinterException.CoverOpen -> (
                4UL + FfiConverterString.allocationSize(value.msg)
            )
            is PrinterException.TargetNotFound -> (
                4UL + FfiConverterString.allocationSize(value.msg)
            )
        }
    }

    override fun write(value: PrinterException, buf: ByteBuffer) {
        // Each branch writes its tag before the message, and each number must match its case in
        // read; e.g. PaperOut is 4 in both.
        when(value) {
            is PrinterException.PermissionDenied -> {
                buf.putInt(1)
                FfiConverterString.write(value.msg, buf)
                Unit
            }
            is PrinterException.Disconnected -> {
                buf.putInt(2)
                FfiConverterString.write(value.msg, buf)
                Unit
            }
            is PrinterException.WriteFailed -> {
                buf.putInt(3)
                FfiConverterString.write(value.msg, buf)
                Unit
            }
            is PrinterException.PaperOut -> {
                buf.putInt(4)
                FfiConverterString.write(value.msg, buf)
                Unit
            }
            is PrinterException.CoverOpen -> {
                buf.putInt(5)
                FfiConverterString.write(value.msg, buf)
                Unit
            }
            is PrinterException.TargetNotFound -> {
                buf.putInt(6)
                FfiConverterString.write(value.msg, buf)
                Unit
            }
        }.let { /* this makes the `when` an expression, which ensures it is exhaustive */ }
    }
}
