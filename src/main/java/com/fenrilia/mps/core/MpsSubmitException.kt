/*
 * Failures a submit can throw, as four sealed cases that each carry a text and report it as
 * "msg=<text>". The companion is the Rust call error handler: it lifts the returned error buffer
 * into one of these cases through FfiConverterTypeMpsSubmitError.
 */
package com.fenrilia.mps.core

sealed class MpsSubmitException: kotlin.Exception() {
    
    class Invalid(val `msg`: kotlin.String) : MpsSubmitException() {
        /**
         * The message is built from msg on each read.
         */
        override val message
            get() = "msg=${ msg }"
    }
    
    class NoFonts(val `msg`: kotlin.String) : MpsSubmitException() {
        override val message
            get() = "msg=${ msg }"
    }
    
    class Stopped(val `msg`: kotlin.String) : MpsSubmitException() {
        override val message
            get() = "msg=${ msg }"
    }
    
    class Journal(val `msg`: kotlin.String) : MpsSubmitException() {
        override val message
            get() = "msg=${ msg }"
    }
    
    
    companion object ErrorHandler : UniffiRustCallStatusErrorHandler<MpsSubmitException> {
        override fun lift(error_buf: RustBuffer.ByValue): MpsSubmitException = FfiConverterTypeMpsSubmitError.lift(error_buf)
    }
}
