/*
 * Lists printers as MpsLocalPrinter values and writes job bytes to a target printer.
 */
package com.fenrilia.mps.core

public interface UsbPrinter {
    
    fun `listPrinters`(): List<MpsLocalPrinter>
    
    fun `writeJob`(`target`: String, `printer`: String?, `data`: ByteArray)
    
    companion object
    
}
