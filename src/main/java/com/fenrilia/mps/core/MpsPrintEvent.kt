/*
 * Serializable, mutable record of one print event, numbered by an unsigned seq; errorCode may be
 * null.
 */
package com.fenrilia.mps.core

import kotlinx.serialization.Serializable

@Serializable
public data class MpsPrintEvent(
  var seq: ULong,
  var jobNo: String,
  var template: String,
  var target: String,
  var locale: String,
  var status: String,
  var errorCode: String?,
)
