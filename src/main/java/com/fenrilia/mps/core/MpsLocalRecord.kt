/*
 * Serializable, mutable record of a local job's state, with receive and update times.
 */
package com.fenrilia.mps.core

import kotlinx.serialization.Serializable

@Serializable
public data class MpsLocalRecord(
  var key: String,
  var state: MpsLocalJobState,
  var receivedAt: Long,
  var updatedAt: Long,
)
