/*
 * Converts an unsigned 16-bit value, crossing as a signed Short with the same bits. In a buffer it takes 2 bytes, big-endian.
 */
package com.fenrilia.mps.core

import java.nio.ByteBuffer

public object FfiConverterUShort: FfiConverter<kotlin.UShort, Short> {
    override fun lift(value: Short): kotlin.UShort {
        return value.toUShort()
    }

    override fun read(buf: ByteBuffer): kotlin.UShort {
        return lift(buf.getShort())
    }

    override fun lower(value: kotlin.UShort): Short {
        return value.toShort()
    }

    override fun allocationSize(value: kotlin.UShort) = 2UL

    override fun write(value: kotlin.UShort, buf: ByteBuffer) {
        buf.putShort(value.toShort())
    }
}
