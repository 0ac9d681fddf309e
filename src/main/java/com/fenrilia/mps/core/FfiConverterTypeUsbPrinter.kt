/*
 * Passes a UsbPrinter as a 64-bit handle. lower puts the Kotlin object in handleMap and hands out
 * the new handle, through which native code calls it back (uniffiCallbackInterfaceUsbPrinter);
 * lift wraps a handle from native code in a UsbPrinterImpl that calls the native object.
 */
package com.fenrilia.mps.core

import java.nio.ByteBuffer

public object FfiConverterTypeUsbPrinter: FfiConverter<UsbPrinter, Long> {
    internal val handleMap = UniffiHandleMap<UsbPrinter>()

    override fun lower(value: UsbPrinter): Long {
        return handleMap.insert(value)
    }

    override fun lift(value: Long): UsbPrinter {
        return UsbPrinterImpl(UniffiWithHandle, value)
    }

    override fun read(buf: ByteBuffer): UsbPrinter {
        return lift(buf.getLong())
    }

    override fun allocationSize(value: UsbPrinter) = 8UL

    override fun write(value: UsbPrinter, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}
