/*
 * Converts a local record, made of a key, its job state and two Long times, to and from a byte
 * buffer. read, allocationSize and write visit the fields in the same order, and the job state is
 * handled by its own converter, so its layout sits nested inside this one.
 */
package com.fenrilia.mps.core

import java.nio.ByteBuffer

public object FfiConverterTypeMpsLocalRecord : FfiConverterRustBuffer<MpsLocalRecord> {
  /**
   * The four values go to the constructor by position, with receivedAt read before updatedAt,
   * matching write.
   */
  override fun read(buf: ByteBuffer): MpsLocalRecord = MpsLocalRecord(
      FfiConverterString.read(buf),
      FfiConverterTypeMpsLocalJobState.read(buf),
      FfiConverterLong.read(buf),
      FfiConverterLong.read(buf),
      )

  override fun allocationSize(value: MpsLocalRecord) = (
            FfiConverterString.allocationSize(value.key) +
            FfiConverterTypeMpsLocalJobState.allocationSize(value.state) +
            FfiConverterLong.allocationSize(value.receivedAt) +
            FfiConverterLong.allocationSize(value.updatedAt)
  )

  override fun write(value: MpsLocalRecord, buf: ByteBuffer) {
              FfiConverterString.write(value.key, buf)
              FfiConverterTypeMpsLocalJobState.write(value.state, buf)
              FfiConverterLong.write(value.receivedAt, buf)
              FfiConverterLong.write(value.updatedAt, buf)
  }
}
