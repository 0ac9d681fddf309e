/*
 * Encodes MpsKnownModel as three strings (brand, model and kind) written back to back with no tag.
 */
package com.fenrilia.mps.core

import java.nio.ByteBuffer

@Suppress("RedundantVisibilityModifier", "RedundantUnitExpression", "unused", "ObjectPropertyName", "ClassName")
public object FfiConverterTypeMpsKnownModel: FfiConverterRustBuffer<MpsKnownModel> {
    /**
     * read, write and allocationSize all use the order brand, model, kind. Since the fields share
     * one type, a mismatch would not fail; it would mislabel values.
     */
    override fun read(buf: ByteBuffer): MpsKnownModel {
        return MpsKnownModel(
            brand = FfiConverterString.read(buf),
            model = FfiConverterString.read(buf),
            kind = FfiConverterString.read(buf),
        )
    }

    override fun allocationSize(value: MpsKnownModel) = (
        FfiConverterString.allocationSize(value.brand) +
        FfiConverterString.allocationSize(value.model) +
        FfiConverterString.allocationSize(value.kind)
    )

    override fun write(value: MpsKnownModel, buf: ByteBuffer) {
        FfiConverterString.write(value.brand, buf)
        FfiConverterString.write(value.model, buf)
        FfiConverterString.write(value.kind, buf)
    }
}
