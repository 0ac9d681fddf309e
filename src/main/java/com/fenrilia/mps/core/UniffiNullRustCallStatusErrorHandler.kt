/*
 * Frees any error buffer it receives and replaces it with a generic InternalException("Unexpected
 * CALL_ERROR"), discarding the buffer's contents.
 */
package com.fenrilia.mps.core

internal object UniffiNullRustCallStatusErrorHandler : UniffiRustCallStatusErrorHandler<InternalException> {
    override fun lift(error_buf: RustBuffer.ByValue): InternalException {
        RustBuffer.free(error_buf)
        return InternalException("Unexpected CALL_ERROR")
    }
}
