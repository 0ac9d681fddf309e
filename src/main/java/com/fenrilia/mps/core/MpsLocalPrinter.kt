/*
 * Serializable, mutable state of one local printer: its identifiers, connection and authorization
 * flags, default marker, and last outcome and error.
 */
package com.fenrilia.mps.core

import kotlinx.serialization.Serializable

@Serializable
public data class MpsLocalPrinter(
  var key: String,
  var label: String,
  var vid: UShort?,
  var pid: UShort?,
  var serial: String?,
  var port: String?,
  var connected: Boolean,
  var authorized: Boolean,
  var online: Boolean?,
  var isDefault: Boolean,
  var lastOk: Boolean?,
  var lastAt: Long?,
  var lastErrorCode: String?,
  var deviceId: String?,
)
