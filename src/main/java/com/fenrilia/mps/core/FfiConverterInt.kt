/*
 * Converts a signed 32-bit value, unchanged. In a buffer it takes 4 bytes, big-endian.
 */
package com.fenrilia.mps.core

import java.nio.ByteBuffer

public object FfiConverterInt: FfiConverter<kotlin.Int, Int> {
    override fun lift(value: Int): kotlin.Int {
        return value
    }

    override fun read(buf: ByteBuffer): kotlin.Int {
        return lift(buf.getInt())
    }

    override fun lower(value: kotlin.Int): Int {
        return value
    }

    override fun allocationSize(value: kotlin.Int) = 4UL

    override fun write(value: kotlin.Int, buf: ByteBuffer) {
        buf.putInt(value)
    }
}
