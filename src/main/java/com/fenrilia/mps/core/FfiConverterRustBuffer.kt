/*
 * An FfiConverter whose native form is a whole RustBuffer holding the value as write lays it out.
 */
package com.fenrilia.mps.core

public interface FfiConverterRustBuffer<KotlinType>: FfiConverter<KotlinType, RustBuffer.ByValue> {
    override fun lift(value: RustBuffer.ByValue) = liftFromRustBuffer(value)
    override fun lower(value: KotlinType) = lowerIntoRustBuffer(value)
}
