/*
 * A failure of the binding itself rather than a declared error: an unexpected call status, a
 * native panic, or a stale handle.
 */
package com.fenrilia.mps.core

class InternalException(message: String) : kotlin.Exception(message)
