/*
 * JNA structure laying out the UsbPrinter callback table in the order free, clone, writeJob,
 * listPrinters. Native code reads the entries by position, so changing the FieldOrder would make
 * it call the wrong function. UniffiByValue is the by-value form of the table. uniffiSetValue
 * overwrites all four entries with another table's values, including nulls.
 */
package com.fenrilia.mps.core

import com.sun.jna.Structure

@Structure.FieldOrder("uniffiFree", "uniffiClone", "writeJob", "listPrinters")
@Suppress("ConstructorParameterNaming", "StructPackAlignment", "TopLevelPropertyNaming", "unused")
internal open class UniffiVTableCallbackInterfaceUsbPrinter(
    @JvmField var uniffiFree: UniffiCallbackInterfaceFree? = null,
    @JvmField var uniffiClone: UniffiCallbackInterfaceClone? = null,
    @JvmField var writeJob: UniffiCallbackInterfaceUsbPrinterMethod0? = null,
    @JvmField var listPrinters: UniffiCallbackInterfaceUsbPrinterMethod1? = null,
) : Structure() {
    class UniffiByValue(
        uniffiFree: UniffiCallbackInterfaceFree? = null,
        uniffiClone: UniffiCallbackInterfaceClone? = null,
        writeJob: UniffiCallbackInterfaceUsbPrinterMethod0? = null,
        listPrinters: UniffiCallbackInterfaceUsbPrinterMethod1? = null,
    ) : UniffiVTableCallbackInterfaceUsbPrinter(uniffiFree, uniffiClone, writeJob, listPrinters),
        Structure.ByValue

    internal fun uniffiSetValue(other: UniffiVTableCallbackInterfaceUsbPrinter) {
        uniffiFree = other.uniffiFree
        uniffiClone = other.uniffiClone
        writeJob = other.writeJob
        listPrinters = other.listPrinters
    }
}
