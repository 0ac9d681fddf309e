/*
 * Serialises MpsVirtualPrinterStatus, which holds listening state, port, font readiness, job and
 * failure counters, and the last encoding and error, as fields in a fixed order. read,
 * allocationSize and write share that order: Boolean, UShort, Boolean, two ULongs, then two
 * optional strings, so moving any field in one method breaks the other two.
 */
package com.fenrilia.mps.core

import java.nio.ByteBuffer

public object FfiConverterTypeMpsVirtualPrinterStatus: FfiConverterRustBuffer<MpsVirtualPrinterStatus> {
    override fun read(buf: ByteBuffer): MpsVirtualPrinterStatus {
        return MpsVirtualPrinterStatus(
            listening = FfiConverterBoolean.read(buf),
            port = FfiConverterUShort.read(buf),
            fontsReady = FfiConverterBoolean.read(buf),
            jobs = FfiConverterULong.read(buf),
            failed = FfiConverterULong.read(buf),
            lastEncoding = FfiConverterOptionalString.read(buf),
            lastError = FfiConverterOptionalString.read(buf),
        )
    }

    /**
     * The total varies only with lastEncoding and lastError, because the Boolean, UShort and ULong
     * fields each contribute a fixed size.
     */
    override fun allocationSize(value: MpsVirtualPrinterStatus) = (
            FfiConverterBoolean.allocationSize(value.listening) +
            FfiConverterUShort.allocationSize(value.port) +
            FfiConverterBoolean.allocationSize(value.fontsReady) +
            FfiConverterULong.allocationSize(value.jobs) +
            FfiConverterULong.allocationSize(value.failed) +
            FfiConverterOptionalString.allocationSize(value.lastEncoding) +
            FfiConverterOptionalString.allocationSize(value.lastError)
    )

    override fun write(value: MpsVirtualPrinterStatus, buf: ByteBuffer) {
        FfiConverterBoolean.write(value.listening, buf)
        FfiConverterUShort.write(value.port, buf)
        FfiConverterBoolean.write(value.fontsReady, buf)
        FfiConverterULong.write(value.jobs, buf)
        FfiConverterULong.write(value.failed, buf)
        FfiConverterOptionalString.write(value.lastEncoding, buf)
        FfiConverterOptionalString.write(value.lastError, buf)
    }
}
