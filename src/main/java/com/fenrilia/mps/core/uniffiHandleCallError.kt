/*
 * Throws for a failed call status: code 1 is the declared error, lifted from error_buf by the
 * handler; code 2 is a native panic whose message error_buf holds as a plain string (empty when
 * the panic could not even build one); any other code is unknown.
 */
package com.fenrilia.mps.core

internal fun <E : kotlin.Exception> uniffiHandleCallError(
    handler: UniffiRustCallStatusErrorHandler<E>,
    status: UniffiRustCallStatus,
): Nothing {
    if (status.isError()) {
        throw handler.lift(status.error_buf)
    } else if (status.isPanic()) {
        // when the rust code sees a panic, it tries to construct a rustbuffer
        // with the message.  but if that code panics, then it just sends back
        // an empty buffer.
        if (status.error_buf.len > 0) {
            throw InternalException(FfiConverterString.lift(status.error_buf))
        } else {
            throw InternalException("Rust panic")
        }
    } else {
        throw InternalException("Unknown rust call status: ${status.code}")
    }
}
