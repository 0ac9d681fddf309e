/*
 * Converts an unsigned 32-bit value, crossing as a signed Int with the same bits. In a buffer it takes 4 bytes, big-endian.
 */
package com.fenrilia.mps.core

import java.nio.ByteBuffer

public object FfiConverterUInt: FfiConverter<kotlin.UInt, Int> {
    override fun lift(value: Int): kotlin.UInt {
        return value.toUInt()
    }

    override fun read(buf: ByteBuffer): kotlin.UInt {
        return lift(buf.getInt())
    }

    override fun lower(value: kotlin.UInt): Int {
        return value.toInt()
    }

    override fun allocationSize(value: kotlin.UInt) = 4UL

    override fun write(value: kotlin.UInt, buf: ByteBuffer) {
        buf.putInt(value.toInt())
    }
}
