/*
 * Serialises MpsVirtualPrinterConfig as port (UShort), paperMm (UByte) and three strings
 * (encoding, dataDir and serverUrl), written back to back in that order. read, allocationSize and
 * write must list the fields identically, since nothing between the fields marks where one ends
 * and the next begins beyond each converter's own format.
 */
package com.fenrilia.mps.core

import java.nio.ByteBuffer

public object FfiConverterTypeMpsVirtualPrinterConfig: FfiConverterRustBuffer<MpsVirtualPrinterConfig> {
    override fun read(buf: ByteBuffer): MpsVirtualPrinterConfig {
        return MpsVirtualPrinterConfig(
            port = FfiConverterUShort.read(buf),
            paperMm = FfiConverterUByte.read(buf),
            encoding = FfiConverterString.read(buf),
            dataDir = FfiConverterString.read(buf),
            serverUrl = FfiConverterString.read(buf),
        )
    }

    override fun allocationSize(value: MpsVirtualPrinterConfig) = (
            FfiConverterUShort.allocationSize(value.port) +
            FfiConverterUByte.allocationSize(value.paperMm) +
            FfiConverterString.allocationSize(value.encoding) +
            FfiConverterString.allocationSize(value.dataDir) +
            FfiConverterString.allocationSize(value.serverUrl)
    )

    override fun write(value: MpsVirtualPrinterConfig, buf: ByteBuffer) {
        FfiConverterUShort.write(value.port, buf)
        FfiConverterUByte.write(value.paperMm, buf)
        FfiConverterString.write(value.encoding, buf)
        FfiConverterString.write(value.dataDir, buf)
        FfiConverterString.write(value.serverUrl, buf)
    }
}
