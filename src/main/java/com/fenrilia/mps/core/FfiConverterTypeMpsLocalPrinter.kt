/*
 * Converts a local printer record to and from a byte buffer as fourteen fields laid back to back,
 * with no tags or names between them. read, allocationSize and write each visit the fields in one
 * fixed order, and each field is handled by the converter for its type, with the optional
 * converters used for values that may be null. A caller sizes the buffer with allocationSize
 * before write fills it.
 */
package com.fenrilia.mps.core

import java.nio.ByteBuffer

public object FfiConverterTypeMpsLocalPrinter : FfiConverterRustBuffer<MpsLocalPrinter> {
  /**
   * Values go to the MpsLocalPrinter constructor by position, so their order must match the
   * constructor's parameters and the order write uses. Swapping two reads of the same type, such
   * as key and label, would put each value in the other field with no error.
   */
  override fun read(buf: ByteBuffer): MpsLocalPrinter = MpsLocalPrinter(
      FfiConverterString.read(buf),
      FfiConverterString.read(buf),
      FfiConverterOptionalUShort.read(buf),
      FfiConverterOptionalUShort.read(buf),
      FfiConverterOptionalString.read(buf),
      FfiConverterOptionalString.read(buf),
      FfiConverterBoolean.read(buf),
      FfiConverterBoolean.read(buf),
      FfiConverterOptionalBoolean.read(buf),
      FfiConverterBoolean.read(buf),
      FfiConverterOptionalBoolean.read(buf),
      FfiConverterOptionalLong.read(buf),
      FfiConverterOptionalString.read(buf),
      FfiConverterOptionalString.read(buf),
      )

  /**
   * Adds up the encoded size of every field, so the total must count exactly the fields write
   * emits. Leaving one out would make a buffer sized from this sum too small for write.
   */
  override fun allocationSize(value: MpsLocalPrinter) = (
            FfiConverterString.allocationSize(value.key) +
            FfiConverterString.allocationSize(value.label) +
            FfiConverterOptionalUShort.allocationSize(value.vid) +
            FfiConverterOptionalUShort.allocationSize(value.pid) +
            FfiConverterOptionalString.allocationSize(value.serial) +
            FfiConverterOptionalString.allocationSize(value.port) +
            FfiConverterBoolean.allocationSize(value.connected) +
            FfiConverterBoolean.allocationSize(value.authorized) +
            FfiConverterOptionalBoolean.allocationSize(value.online) +
            FfiConverterBoolean.allocationSize(value.isDefault) +
            FfiConverterOptionalBoolean.allocationSize(value.lastOk) +
            FfiConverterOptionalLong.allocationSize(value.lastAt) +
            FfiConverterOptionalString.allocationSize(value.lastErrorCode) +
            FfiConverterOptionalString.allocationSize(value.deviceId)
  )

  override fun write(value: MpsLocalPrinter, buf: ByteBuffer) {
              FfiConverterString.write(value.key, buf)
              FfiConverterString.write(value.label, buf)
              FfiConverterOptionalUShort.write(value.vid, buf)
              FfiConverterOptionalUShort.write(value.pid, buf)
              FfiConverterOptionalString.write(value.serial, buf)
              FfiConverterOptionalString.write(value.port, buf)
              FfiConverterBoolean.write(value.connected, buf)
              FfiConverterBoolean.write(value.authorized, buf)
              FfiConverterOptionalBoolean.write(value.online, buf)
              FfiConverterBoolean.write(value.isDefault, buf)
              FfiConverterOptionalBoolean.write(value.lastOk, buf)
              FfiConverterOptionalLong.write(value.lastAt, buf)
              FfiConverterOptionalString.write(value.lastErrorCode, buf)
              FfiConverterOptionalString.write(value.deviceId, buf)
  }
}
