/*
 * Converts a machine code to and from a byte buffer, with read, allocationSize and write all using
 * the order payload, symbology, showText.
 */
package com.fenrilia.mps.core

import java.nio.ByteBuffer

public object FfiConverterTypeMpsMachineCode : FfiConverterRustBuffer<MpsMachineCode> {
  /**
   * The symbology converter reads its own bytes between the payload and the flag, so this read
   * relies on it using up exactly what it wrote.
   */
  override fun read(buf: ByteBuffer): MpsMachineCode = MpsMachineCode(
      FfiConverterString.read(buf),
      FfiConverterTypeMpsSymbology.read(buf),
      FfiConverterBoolean.read(buf),
      )

  override fun allocationSize(value: MpsMachineCode) = (
            FfiConverterString.allocationSize(value.payload) +
            FfiConverterTypeMpsSymbology.allocationSize(value.symbology) +
            FfiConverterBoolean.allocationSize(value.showText)
  )

  override fun write(value: MpsMachineCode, buf: ByteBuffer) {
              FfiConverterString.write(value.payload, buf)
              FfiConverterTypeMpsSymbology.write(value.symbology, buf)
              FfiConverterBoolean.write(value.showText, buf)
  }
}
