/*
 * Passes MpsAgent as a 64-bit handle: lower hands out uniffiCloneHandle() rather than the object,
 * and lift wraps a received handle in a new MpsAgent, so write always uses exactly 8 bytes.
 */
package com.fenrilia.mps.core

import java.nio.ByteBuffer

@Suppress("RedundantVisibilityModifier", "RedundantUnitExpression", "unused", "ObjectPropertyName", "ClassName")
public object FfiConverterTypeMpsAgent: FfiConverter<MpsAgent, Long> {
    override fun lower(value: MpsAgent): Long = value.uniffiCloneHandle()

    override fun lift(value: Long): MpsAgent = MpsAgent(UniffiWithHandle, value)

    override fun read(buf: ByteBuffer): MpsAgent = lift(buf.getLong())

    override fun allocationSize(value: MpsAgent) = 8UL

    override fun write(value: MpsAgent, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}
