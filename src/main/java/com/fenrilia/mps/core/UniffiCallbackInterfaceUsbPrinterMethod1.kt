/*
 * Vtable entry for UsbPrinter.listPrinters: the handle, an out buffer that receives the sequence
 * of MpsLocalPrinter, and the call status.
 */
package com.fenrilia.mps.core

import com.sun.jna.Callback

internal interface UniffiCallbackInterfaceUsbPrinterMethod1 : Callback {
    fun callback(
        `uniffiHandle`: Long,
        `uniffiOutReturn`: RustBuffer,
        uniffiCallStatus: UniffiRustCallStatus,
    )
}
