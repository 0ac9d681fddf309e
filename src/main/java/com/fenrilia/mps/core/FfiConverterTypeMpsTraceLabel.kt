/*
 * Serialises an MpsTraceLabel as seven fields laid end to end in a fixed order: the title, three
 * optional strings, the field list, an optional machine code and a UShort templateVersion. read,
 * allocationSize and write each walk that same order. The bytes carry no field names or separators
 * of their own, so reordering a field in one method but not the others shifts every field after
 * it.
 */
package com.fenrilia.mps.core

import java.nio.ByteBuffer

public object FfiConverterTypeMpsTraceLabel: FfiConverterRustBuffer<MpsTraceLabel> {
    override fun read(buf: ByteBuffer): MpsTraceLabel {
        return MpsTraceLabel(
            title = FfiConverterString.read(buf),
            titleAlt = FfiConverterOptionalString.read(buf),
            codeText = FfiConverterOptionalString.read(buf),
            qtyText = FfiConverterOptionalString.read(buf),
            fields = FfiConverterSequenceTypeMpsLabelField.read(buf),
            machine = FfiConverterOptionalTypeMpsMachineCode.read(buf),
            templateVersion = FfiConverterUShort.read(buf),
        )
    }

    /**
     * Must equal the byte count that write produces for the same value, so each term here pairs
     * with one write call below.
     */
    override fun allocationSize(value: MpsTraceLabel) = (
            FfiConverterString.allocationSize(value.title) +
            FfiConverterOptionalString.allocationSize(value.titleAlt) +
            FfiConverterOptionalString.allocationSize(value.codeText) +
            FfiConverterOptionalString.allocationSize(value.qtyText) +
            FfiConverterSequenceTypeMpsLabelField.allocationSize(value.fields) +
            FfiConverterOptionalTypeMpsMachineCode.allocationSize(value.machine) +
            FfiConverterUShort.allocationSize(value.templateVersion)
    )

    override fun write(value: MpsTraceLabel, buf: ByteBuffer) {
        FfiConverterString.write(value.title, buf)
        FfiConverterOptionalString.write(value.titleAlt, buf)
        FfiConverterOptionalString.write(value.codeText, buf)
        FfiConverterOptionalString.write(value.qtyText, buf)
        FfiConverterSequenceTypeMpsLabelField.write(value.fields, buf)
        FfiConverterOptionalTypeMpsMachineCode.write(value.machine, buf)
        FfiConverterUShort.write(value.templateVersion, buf)
    }
}
