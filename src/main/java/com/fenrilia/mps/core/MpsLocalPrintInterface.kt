/*
 * Declares the job, printer and record operations that MpsLocalPrint implements over its native
 * handle.
 */
package com.fenrilia.mps.core

interface MpsLocalPrintInterface {
    fun `outcome`(`key`: kotlin.String): MpsLocalJobState?
    fun `printers`(): List<MpsLocalPrinter>
    fun `recent`(`limit`: kotlin.UInt): List<MpsLocalRecord>
    fun `stop`()
    fun `submit`(`job`: MpsLocalJob): MpsSubmit
    companion object
}
