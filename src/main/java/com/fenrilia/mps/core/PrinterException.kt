/*
 * Failures of a printer write, as a closed set of variants that each carry one text and report it
 * as "msg=<text>". Thrown by a Kotlin UsbPrinter inside a callback, it reaches the native side as
 * its variant; the companion lifts one back from an error buffer through
 * FfiConverterTypePrinterError.
 */
package com.fenrilia.mps.core

sealed class PrinterException: kotlin.Exception() {
    
    class PermissionDenied(val `msg`: kotlin.String) : PrinterException() {
        override val message
            get() = "msg=${ msg }"
    }
    
    class Disconnected(val `msg`: kotlin.String) : PrinterException() {
        override val message
            get() = "msg=${ msg }"
    }
    
    class WriteFailed(val `msg`: kotlin.String) : PrinterException() {
        override val message
            get() = "msg=${ msg }"
    }
    
    class PaperOut(val `msg`: kotlin.String) : PrinterException() {
        override val message
            get() = "msg=${ msg }"
    }
    
    class CoverOpen(val `msg`: kotlin.String) : PrinterException() {
        override val message
            get() = "msg=${ msg }"
    }
    
    class TargetNotFound(val `msg`: kotlin.String) : PrinterException() {
        override val message
            get() = "msg=${ msg }"
    }
    

    companion object ErrorHandler : UniffiRustCallStatusErrorHandler<PrinterException> {
        override fun lift(error_buf: RustBuffer.ByValue): PrinterException = FfiConverterTypePrinterError.lift(error_buf)
    }
}
