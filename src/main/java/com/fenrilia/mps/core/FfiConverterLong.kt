/*
 * Converts a signed 64-bit value, unchanged. In a buffer it takes 8 bytes, big-endian.
 */
package com.fenrilia.mps.core

import java.nio.ByteBuffer

public object FfiConverterLong: FfiConverter<kotlin.Long, Long> {
    override fun lift(value: Long): kotlin.Long {
        return value
    }

    override fun read(buf: ByteBuffer): kotlin.Long {
        return lift(buf.getLong())
    }

    override fun lower(value: kotlin.Long): Long {
        return value
    }

    override fun allocationSize(value: kotlin.Long) = 8UL

    override fun write(value: kotlin.Long, buf: ByteBuffer) {
        buf.putLong(value)
    }
}
