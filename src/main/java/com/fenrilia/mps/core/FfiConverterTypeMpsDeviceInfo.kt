/*
 * Encodes MpsDeviceInfo as nine optional fields in a fixed order. Each field is written by an
 * optional-value converter, so an absent value still occupies its slot in the stream. read, write
 * and allocationSize walk the same sequence, so the layout is defined by that shared order rather
 * than by field names.
 */
package com.fenrilia.mps.core

import java.nio.ByteBuffer

@Suppress("RedundantVisibilityModifier", "RedundantUnitExpression", "unused", "ObjectPropertyName", "ClassName")
public object FfiConverterTypeMpsDeviceInfo: FfiConverterRustBuffer<MpsDeviceInfo> {
    override fun read(buf: ByteBuffer): MpsDeviceInfo {
        return MpsDeviceInfo(
            manufacturer = FfiConverterOptionalString.read(buf),
            model = FfiConverterOptionalString.read(buf),
            hardware = FfiConverterOptionalString.read(buf),
            androidSdk = FfiConverterOptionalUInt.read(buf),
            serial = FfiConverterOptionalString.read(buf),
            androidId = FfiConverterOptionalString.read(buf),
            osVersion = FfiConverterOptionalString.read(buf),
            chipset = FfiConverterOptionalString.read(buf),
            mac = FfiConverterOptionalString.read(buf),
        )
    }

    /**
     * Each field contributes whatever its optional converter reports for its current value, summed
     * in the same order write uses.
     */
    override fun allocationSize(value: MpsDeviceInfo) = (
        FfiConverterOptionalString.allocationSize(value.manufacturer) +
        FfiConverterOptionalString.allocationSize(value.model) +
        FfiConverterOptionalString.allocationSize(value.hardware) +
        FfiConverterOptionalUInt.allocationSize(value.androidSdk) +
        FfiConverterOptionalString.allocationSize(value.serial) +
        FfiConverterOptionalString.allocationSize(value.androidId) +
        FfiConverterOptionalString.allocationSize(value.osVersion) +
        FfiConverterOptionalString.allocationSize(value.chipset) +
        FfiConverterOptionalString.allocationSize(value.mac)
    )

    override fun write(value: MpsDeviceInfo, buf: ByteBuffer) {
        FfiConverterOptionalString.write(value.manufacturer, buf)
        FfiConverterOptionalString.write(value.model, buf)
        FfiConverterOptionalString.write(value.hardware, buf)
        FfiConverterOptionalUInt.write(value.androidSdk, buf)
        FfiConverterOptionalString.write(value.serial, buf)
        FfiConverterOptionalString.write(value.androidId, buf)
        FfiConverterOptionalString.write(value.osVersion, buf)
        FfiConverterOptionalString.write(value.chipset, buf)
        FfiConverterOptionalString.write(value.mac, buf)
    }
}
