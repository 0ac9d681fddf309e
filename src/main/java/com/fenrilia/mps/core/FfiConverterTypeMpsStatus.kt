/*
 * Converts a status snapshot to and from a byte buffer. The snapshot holds connection and pairing
 * details, device identifiers, the public key, print counters, a list of recent events and two
 * maps keyed by String. read, allocationSize and write walk the fourteen fields in one order. The
 * nested list and maps go through their own converters, so each element of events uses the print
 * event layout. A field added to the status type must be added at the same position in all three
 * methods.
 */
package com.fenrilia.mps.core

import java.nio.ByteBuffer

public object FfiConverterTypeMpsStatus : FfiConverterRustBuffer<MpsStatus> {
  /**
   * Values go to the constructor by position. The two ULong reads fill printed and then failed,
   * and mixing them up would swap the counts with no error.
   */
  override fun read(buf: ByteBuffer): MpsStatus = MpsStatus(
      FfiConverterString.read(buf),
      FfiConverterOptionalString.read(buf),
      FfiConverterOptionalString.read(buf),
      FfiConverterOptionalLong.read(buf),
      FfiConverterOptionalString.read(buf),
      FfiConverterOptionalString.read(buf),
      FfiConverterOptionalString.read(buf),
      FfiConverterString.read(buf),
      FfiConverterOptionalString.read(buf),
      FfiConverterULong.read(buf),
      FfiConverterULong.read(buf),
      FfiConverterSequenceTypeMpsPrintEvent.read(buf),
      FfiConverterMapStringString.read(buf),
      FfiConverterMapStringTypeMpsLabel.read(buf),
      )

  /**
   * Each nested converter's size is added as a whole. The total must match every byte write emits,
   * including the events list and both maps, or the buffer will be too small.
   */
  override fun allocationSize(value: MpsStatus) = (
            FfiConverterString.allocationSize(value.connection) +
            FfiConverterOptionalString.allocationSize(value.deviceId) +
            FfiConverterOptionalString.allocationSize(value.pairingCode) +
            FfiConverterOptionalLong.allocationSize(value.pairingExpiresAt) +
            FfiConverterOptionalString.allocationSize(value.deviceState) +
            FfiConverterOptionalString.allocationSize(value.ssn) +
            FfiConverterOptionalString.allocationSize(value.ssnGrouped) +
            FfiConverterString.allocationSize(value.publicKey) +
            FfiConverterOptionalString.allocationSize(value.lastError) +
            FfiConverterULong.allocationSize(value.printed) +
            FfiConverterULong.allocationSize(value.failed) +
            FfiConverterSequenceTypeMpsPrintEvent.allocationSize(value.events) +
            FfiConverterMapStringString.allocationSize(value.printerNames) +
            FfiConverterMapStringTypeMpsLabel.allocationSize(value.printerLabels)
  )

  override fun write(value: MpsStatus, buf: ByteBuffer) {
              FfiConverterString.write(value.connection, buf)
              FfiConverterOptionalString.write(value.deviceId, buf)
              FfiConverterOptionalString.write(value.pairingCode, buf)
              FfiConverterOptionalLong.write(value.pairingExpiresAt, buf)
              FfiConverterOptionalString.write(value.deviceState, buf)
              FfiConverterOptionalString.write(value.ssn, buf)
              FfiConverterOptionalString.write(value.ssnGrouped, buf)
              FfiConverterString.write(value.publicKey, buf)
              FfiConverterOptionalString.write(value.lastError, buf)
              FfiConverterULong.write(value.printed, buf)
              FfiConverterULong.write(value.failed, buf)
              FfiConverterSequenceTypeMpsPrintEvent.write(value.events, buf)
              FfiConverterMapStringString.write(value.printerNames, buf)
              FfiConverterMapStringTypeMpsLabel.write(value.printerLabels, buf)
  }
}
