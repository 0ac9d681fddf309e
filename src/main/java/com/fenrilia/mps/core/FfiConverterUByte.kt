/*
 * Converts an unsigned byte, crossing as a signed Byte with the same bits (255 is -1). In a buffer it takes 1 byte, big-endian.
 */
package com.fenrilia.mps.core

import java.nio.ByteBuffer

public object FfiConverterUByte: FfiConverter<kotlin.UByte, Byte> {
    override fun lift(value: Byte): kotlin.UByte {
        return value.toUByte()
    }

    override fun read(buf: ByteBuffer): kotlin.UByte {
        return lift(buf.get())
    }

    override fun lower(value: kotlin.UByte): Byte {
        return value.toByte()
    }

    override fun allocationSize(value: kotlin.UByte) = 1UL

    override fun write(value: kotlin.UByte, buf: ByteBuffer) {
        buf.put(value.toByte())
    }
}
