/*
 * Vtable entry for UsbPrinter.writeJob: the handle, the target as a raw string buffer, the
 * optional printer key and the job bytes, each a buffer the callee frees; nothing is written to
 * uniffiOutReturn, and a failure goes to the call status.
 */
package com.fenrilia.mps.core

import com.sun.jna.Callback
import com.sun.jna.Pointer

internal interface UniffiCallbackInterfaceUsbPrinterMethod0 : Callback {
    fun callback(
        `uniffiHandle`: Long,
        `target`: RustBuffer.ByValue,
        `printer`: RustBuffer.ByValue,
        `data`: RustBuffer.ByValue,
        `uniffiOutReturn`: Pointer,
        uniffiCallStatus: UniffiRustCallStatus,
    )
}
