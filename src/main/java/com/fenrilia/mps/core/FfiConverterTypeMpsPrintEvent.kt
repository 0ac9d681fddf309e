/*
 * Converts a print event to and from a byte buffer as seven fields in a fixed order: the unsigned
 * sequence number, five strings and an optional error code. read, allocationSize and write must
 * keep that order in step.
 */
package com.fenrilia.mps.core

import java.nio.ByteBuffer

public object FfiConverterTypeMpsPrintEvent : FfiConverterRustBuffer<MpsPrintEvent> {
  /**
   * The five String reads share one type, so reordering them would not fail. It would instead
   * silently put, for example, the template text into jobNo.
   */
  override fun read(buf: ByteBuffer): MpsPrintEvent = MpsPrintEvent(
      FfiConverterULong.read(buf),
      FfiConverterString.read(buf),
      FfiConverterString.read(buf),
      FfiConverterString.read(buf),
      FfiConverterString.read(buf),
      FfiConverterString.read(buf),
      FfiConverterOptionalString.read(buf),
      )

  override fun allocationSize(value: MpsPrintEvent) = (
            FfiConverterULong.allocationSize(value.seq) +
            FfiConverterString.allocationSize(value.jobNo) +
            FfiConverterString.allocationSize(value.template) +
            FfiConverterString.allocationSize(value.target) +
            FfiConverterString.allocationSize(value.locale) +
            FfiConverterString.allocationSize(value.status) +
            FfiConverterOptionalString.allocationSize(value.errorCode)
  )

  override fun write(value: MpsPrintEvent, buf: ByteBuffer) {
              FfiConverterULong.write(value.seq, buf)
              FfiConverterString.write(value.jobNo, buf)
              FfiConverterString.write(value.template, buf)
              FfiConverterString.write(value.target, buf)
              FfiConverterString.write(value.locale, buf)
              FfiConverterString.write(value.status, buf)
              FfiConverterOptionalString.write(value.errorCode, buf)
  }
}
