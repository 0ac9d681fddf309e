/*
 * Errors raised across the Rust call boundary, as a closed set of variants that each carry one
 * text; the companion rebuilds them from an error buffer through FfiConverterTypeMpsError.
 */
package com.fenrilia.mps.core

sealed class MpsException: Exception() {
    // Each variant is a nested class
    class Config(
        val msg: kotlin.String
    ) : MpsException() {
        /**
         * The message prefixes the carried text, e.g. msg "bad path" gives "msg=bad path".
         */
        override val message
            get() = "msg=${ msg }"
    }
    
    class Start(
        val msg: kotlin.String
    ) : MpsException() {
        override val message
            get() = "msg=${ msg }"
    }
    

    companion object ErrorHandler : UniffiRustCallStatusErrorHandler<MpsException> {
        override fun lift(error_buf: RustBuffer.ByValue): MpsException = FfiConverterTypeMpsError.lift(error_buf)
    }
}
