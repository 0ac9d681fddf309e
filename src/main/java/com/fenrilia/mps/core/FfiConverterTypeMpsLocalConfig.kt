/*
 * Reads and writes MpsLocalConfig in a buffer as a data directory string, a cut mode, an optional
 * unsigned int and an optional font source, in that fixed order. Each field uses its own
 * converter, so this object only sets the order. allocationSize adds up the same field sizes that
 * write will produce.
 */
package com.fenrilia.mps.core

import java.nio.ByteBuffer

object FfiConverterTypeMpsLocalConfig: FfiConverterRustBuffer<MpsLocalConfig> {
    override fun read(buf: ByteBuffer): MpsLocalConfig {
        return MpsLocalConfig(
            FfiConverterString.read(buf),
            FfiConverterTypeCutMode.read(buf),
            FfiConverterOptionalUInt.read(buf),
            FfiConverterOptionalTypeMpsFontSource.read(buf),
        )
    }

    override fun allocationSize(value: MpsLocalConfig): ULong {
        return (
            FfiConverterString.allocationSize(value.dataDir) +
            FfiConverterTypeCutMode.allocationSize(value.cut) +
            FfiConverterOptionalUInt.allocationSize(value.retentionDays) +
            FfiConverterOptionalTypeMpsFontSource.allocationSize(value.fonts)
        )
    }

    override fun write(value: MpsLocalConfig, buf: ByteBuffer) {
        FfiConverterString.write(value.dataDir, buf)
        FfiConverterTypeCutMode.write(value.cut, buf)
        FfiConverterOptionalUInt.write(value.retentionDays, buf)
        FfiConverterOptionalTypeMpsFontSource.write(value.fonts, buf)
    }
}
