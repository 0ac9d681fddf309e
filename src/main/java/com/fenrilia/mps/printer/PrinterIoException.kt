/*
 * A sealed set of printer I/O failures, so a `when` over them can be exhaustive.
 */
package com.fenrilia.mps.printer

/** Printer I/O failure. */
sealed class PrinterIoException(message: String) : Exception(message) {
    /**
     * Each subtype keeps only a message and never a cause.
     */
    class Disconnected(message: String) : PrinterIoException(message)
    class PermissionDenied(message: String) : PrinterIoException(message)
    class WriteFailed(message: String) : PrinterIoException(message)
}
