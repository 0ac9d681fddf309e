/*
 * Converts a native error buffer into a Kotlin error value E.
 */
package com.fenrilia.mps.core

internal interface UniffiRustCallStatusErrorHandler<E> {
    fun lift(error_buf: RustBuffer.ByValue): E
}
