/*
 * Encodes a submission result as a four-byte Int tag followed by the variant's fields. Tag 1 is
 * Accepted, with nothing after it, and tag 2 is Duplicate, followed by its job state.
 */
package com.fenrilia.mps.core

import java.nio.ByteBuffer

public object FfiConverterTypeMpsSubmit : FfiConverterRustBuffer<MpsSubmit> {
  override fun read(buf: ByteBuffer): MpsSubmit {
      // Any tag other than 1 or 2 throws, so a buffer that is out of step with write fails here
      // rather than yielding a result.
      return when(buf.int) {
          1 -> MpsSubmit.Accepted
          2 -> MpsSubmit.Duplicate(
              FfiConverterTypeMpsLocalJobState.read(buf),
              )
          else -> throw RuntimeException("invalid enum value, something is very wrong!!")
      }
  }

  /**
   * Accepted takes only the 4 bytes of its tag, and Duplicate takes 4 plus the size of its job
   * state.
   */
  override fun allocationSize(value: MpsSubmit) = when(value) {
          is MpsSubmit.Accepted -> 4UL
          is MpsSubmit.Duplicate -> {
              // Add the size for the Int that specifies the variant plus the size needed for all fields
              (
                  4UL +
                  FfiConverterTypeMpsLocalJobState.allocationSize(value.state)
              )
          }
      }

  override fun write(value: MpsSubmit, buf: ByteBuffer) {
      when(value) {
          is MpsSubmit.Accepted -> {
              buf.putInt(1)
              Unit
          }
          is MpsSubmit.Duplicate -> {
              buf.putInt(2)
              FfiConverterTypeMpsLocalJobState.write(value.state, buf)
              Unit
          }
      }.let { /* this makes the `when` an expression, which ensures it is exhaustive */ }
  }
}
