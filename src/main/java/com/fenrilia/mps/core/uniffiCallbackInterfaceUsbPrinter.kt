/*
 * Exposes a Kotlin UsbPrinter implementation to native code as a table of callbacks. Objects are
 * kept in FfiConverterTypeUsbPrinter.handleMap under Long handles, which native code clones and
 * releases through uniffiClone and uniffiFree. Each method callback finds the object by handle,
 * lifts the native arguments, and calls the Kotlin method. It writes any result to the out
 * parameter and reports failures through the call status instead of throwing across the boundary.
 * register must run before native code invokes any entry.
 */
package com.fenrilia.mps.core

import com.sun.jna.Pointer

internal object uniffiCallbackInterfaceUsbPrinter {
    internal object uniffiFree: UniffiCallbackInterfaceFree {
        override fun callback(handle: Long) {
            FfiConverterTypeUsbPrinter.handleMap.remove(handle)
        }
    }


    internal object uniffiClone: UniffiCallbackInterfaceClone {
        override fun callback(handle: Long): Long {
            return FfiConverterTypeUsbPrinter.handleMap.clone(handle)
        }
    }


    internal object writeJob: UniffiCallbackInterfaceUsbPrinterMethod0 {
        override fun callback(
            uniffiHandle: Long,
            `target`: RustBuffer.ByValue,
            `printer`: RustBuffer.ByValue,
            `data`: RustBuffer.ByValue,
            uniffiOutReturn: Pointer,
            uniffiCallStatus: UniffiRustCallStatus,
        ) {
            val uniffiObj = FfiConverterTypeUsbPrinter.handleMap.get(uniffiHandle)
            val makeCall = { ->
                uniffiObj.`writeJob`(
                    FfiConverterString.lift(`target`),
                    FfiConverterOptionalString.lift(`printer`),
                    FfiConverterByteArray.lift(`data`),
                )
            }
            // writeJob returns Unit, so nothing is written to uniffiOutReturn.
            val writeReturn = { _: Unit -> }
            try {
                writeReturn(makeCall())
            } catch (e: Throwable) {
                // Code 1 carries a serialized PrinterError, code 2 a stack trace.
                if (e is PrinterException) {
                    // A thrown PrinterException is serialized, so the native side receives a typed
                    // error it can decode.
                    uniffiCallStatus.code = 1
                    uniffiCallStatus.error_buf = FfiConverterTypePrinterError.lower(e)
                } else {
                    // If rendering the stack trace itself throws, an empty message is sent so that
                    // no exception escapes the callback.
                    val err = try { e.stackTraceToString() } catch (_: Throwable) { "" }
                    uniffiCallStatus.code = 2
                    uniffiCallStatus.error_buf = FfiConverterString.lower(err)
                }
            }
        }
    }


    internal object listPrinters: UniffiCallbackInterfaceUsbPrinterMethod1 {
        override fun callback(
            uniffiHandle: Long,
            uniffiOutReturn: RustBuffer,
            uniffiCallStatus: UniffiRustCallStatus,
        ) {
            val uniffiObj = FfiConverterTypeUsbPrinter.handleMap.get(uniffiHandle)
            val makeCall = { ->
                uniffiObj.`listPrinters`(
                )
            }
            // The list is lowered into a buffer and stored in the out parameter only when the call
            // returns normally.
            val writeReturn = { value: List<MpsLocalPrinter> -> uniffiOutReturn.setValue(FfiConverterSequenceTypeMpsLocalPrinter.lower(value)) }
            try {
                writeReturn(makeCall())
            } catch (e: Throwable) {
                // listPrinters has no declared error type, so every exception is reported as code
                // 2 with its stack trace.
                val err = try { e.stackTraceToString() } catch (_: Throwable) { "" }
                uniffiCallStatus.code = 2
                uniffiCallStatus.error_buf = FfiConverterString.lower(err)
            }
        }
    }


    /**
     * The entries are passed in the order free, clone, writeJob, listPrinters, and this order must
     * match the native table layout.
     */
    internal var vtable = UniffiVTableCallbackInterfaceUsbPrinter.UniffiByValue(
        uniffiFree,
        uniffiClone,
        `writeJob`,
        `listPrinters`,
    )

    // Registers the foreign callback with the Rust side.
    internal fun register(lib: UniffiLib) {
        // Passes the vtable to native code, which calls back through it for every printer method.
        lib.uniffi_mps_agent_fn_init_callback_vtable_usbprinter(vtable)
    }
}
