/*
 * Encodes MpsConfig as its six fields back to back, with no tag or length prefix. Each field is
 * delegated to its own converter, including the nested cut mode and device info.
 */
package com.fenrilia.mps.core

import java.nio.ByteBuffer

@Suppress("RedundantVisibilityModifier", "RedundantUnitExpression", "unused", "ObjectPropertyName", "ClassName")
public object FfiConverterTypeMpsConfig: FfiConverterRustBuffer<MpsConfig> {
    /**
     * Fields are read in declaration order. Read and write must keep this same order, because
     * nothing in the stream marks where one field ends and the next begins.
     */
    override fun read(buf: ByteBuffer): MpsConfig {
        return MpsConfig(
            serverUrl = FfiConverterString.read(buf),
            dataDir = FfiConverterString.read(buf),
            agentVersion = FfiConverterString.read(buf),
            cut = FfiConverterTypeCutMode.read(buf),
            allowInsecureWs = FfiConverterBoolean.read(buf),
            deviceInfo = FfiConverterTypeMpsDeviceInfo.read(buf),
        )
    }

    /**
     * The total is just the sum of the field sizes, matching exactly what write emits.
     */
    override fun allocationSize(value: MpsConfig) = (
        FfiConverterString.allocationSize(value.serverUrl) +
        FfiConverterString.allocationSize(value.dataDir) +
        FfiConverterString.allocationSize(value.agentVersion) +
        FfiConverterTypeCutMode.allocationSize(value.cut) +
        FfiConverterBoolean.allocationSize(value.allowInsecureWs) +
        FfiConverterTypeMpsDeviceInfo.allocationSize(value.deviceInfo)
    )

    override fun write(value: MpsConfig, buf: ByteBuffer) {
        FfiConverterString.write(value.serverUrl, buf)
        FfiConverterString.write(value.dataDir, buf)
        FfiConverterString.write(value.agentVersion, buf)
        FfiConverterTypeCutMode.write(value.cut, buf)
        FfiConverterBoolean.write(value.allowInsecureWs, buf)
        FfiConverterTypeMpsDeviceInfo.write(value.deviceInfo, buf)
    }
}
