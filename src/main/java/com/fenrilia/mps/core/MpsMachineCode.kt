/*
 * Serializable spec of a code: payload, symbology, and whether its text is shown.
 */
package com.fenrilia.mps.core

import kotlinx.serialization.Serializable

@Serializable
public data class MpsMachineCode(
  var payload: String,
  var symbology: MpsSymbology,
  var showText: Boolean,
)
