/*
 * Connects the core engines to the local printer layer. Core calls writeJob and listPrinters; the
 * bridge picks a printer key, writes through LocalPrinters, and turns that layer's
 * PrinterIoException into core's PrinterException. Each write outcome is stored by key with a
 * timestamp in seconds and an error code, and listPrinters merges those records into the list it
 * returns. Network printer addresses reach LocalPrinters through a lambda that reads settings each
 * time it is called.
 */
package com.fenrilia.mps.agent

import android.content.Context

import com.fenrilia.mps.core.MpsLocalPrinter
import com.fenrilia.mps.core.PrinterException
import com.fenrilia.mps.core.UsbPrinter
import com.fenrilia.mps.core.maxUsbChunk
import com.fenrilia.mps.printer.LocalPrinters
import com.fenrilia.mps.printer.PrinterIoException
import com.fenrilia.mps.printer.UsbPrinters

import java.util.concurrent.ConcurrentHashMap

/**
 * Routes a job's bytes to a local printer and implements core's [UsbPrinter] callback.
 * Every attempt records a last-attempt result per printer, mirrored into [listPrinters].
 */
internal class PrinterBridge(
    printers: UsbPrinters,
    private val settings: Settings,
) : UsbPrinter {

    /** Outcome of a printer's most recent write attempt. */
    private class Last(val ok: Boolean, val at: Long, val code: String?)

    /**
     * Records are keyed by printer key. The concurrent map lets writes and listings on different
     * threads share it without extra locking. Entries are never removed, so a detached printer
     * keeps its record.
     */
    private val last = ConcurrentHashMap<String, Last>()

    /**
     * pick runs before the try, so a failure to resolve a printer reaches the caller without
     * recording anything. Only the write itself updates last, on success or failure, and a failure
     * is rethrown so core still sees it.
     */
    override fun writeJob(target: String, printer: String?, data: ByteArray) {
        val key = pick(target, printer)
        val at = System.currentTimeMillis() / 1000
        try {
            write(key, data)
            last[key] = Last(true, at, null)
        } catch (e: PrinterException) {
            last[key] = Last(false, at, errorCode(e))
            throw e
        }
    }

    /**
     * The when has no else, so it names every PrinterIoException subtype, and a null message
     * becomes an empty string. Other exception types pass through unchanged and, since they are
     * not PrinterException, writeJob does not record them.
     */
    fun write(key: String, data: ByteArray) {
        try {
            io.write(key, data)
        } catch (e: PrinterIoException) {
            throw when (e) {
                is PrinterIoException.PermissionDenied -> PrinterException.PermissionDenied(e.message ?: "")
                is PrinterIoException.Disconnected -> PrinterException.Disconnected(e.message ?: "")
                is PrinterIoException.WriteFailed -> PrinterException.WriteFailed(e.message ?: "")
            }
        }
    }

    /**
     * A printer that has never been written to gets null ok, at and code.
     */
    override fun listPrinters(): List<MpsLocalPrinter> = io.list().map { p ->
        val l = last[p.key]
        MpsLocalPrinter(
            p.key,
            p.label,
            p.vendorId?.toUShort(),
            p.productId?.toUShort(),
            p.serial,
            p.port,
            p.connected,
            p.authorized,
            p.online,
            false,
            l?.ok,
            l?.at,
            l?.code,
            p.deviceId,
        )
    }

    /** Keys of currently attached printers. */
    fun keys(): List<String> = io.keys()

    /**
     * Because the lambda reads settings.networkPrinters on each call, edits to that setting reach
     * LocalPrinters without rebuilding the bridge. The property is declared after the methods, but
     * it is initialized during construction, before any of them can run.
     */
    private val io = LocalPrinters(printers, networkAddresses = { settings.networkPrinters })

    /** Resolve a write to an attached printer key: the named [printer] if given, else the configured
     *  default ([Settings.vpPrinter]) for [VP_TARGET], else the single attached printer. */
    private fun pick(target: String, printer: String?): String {
        // A named printer must be attached, with no fallback. Otherwise a local job uses a
        // non-empty vpPrinter setting, and failing that, the only attached printer is chosen. With
        // keys [a, b], target local with vpPrinter b gives b, any other unnamed target throws
        // TargetNotFound, and no keys at all throws Disconnected.
        val keys = keys()
        printer?.let { want ->
            return keys.firstOrNull { it == want }
                ?: throw PrinterException.Disconnected("printer for $target ($want) not attached")
        }
        // A local job falls back to the configured printer.
        val default = if (target == VP_TARGET) {
            settings.vpPrinter.takeIf { it.isNotEmpty() }
        } else null
        default?.let { want ->
            return keys.firstOrNull { it == want } ?: throw PrinterException.Disconnected(
                "printer for $target ($want) not attached"
            )
        }
        return when (keys.size) {
            0 -> throw PrinterException.Disconnected("no printer attached (target $target)")
            1 -> keys.first()
            else -> throw PrinterException.TargetNotFound("$target: assign a printer to it in ops (${keys.size} printers attached)")
        }
    }

    /** Map a bridge failure to the error code reported for the printer. */
    private fun errorCode(e: PrinterException): String = when (e) {
        is PrinterException.PermissionDenied -> "USB_PERMISSION_DENIED"
        is PrinterException.Disconnected -> "USB_DEVICE_DISCONNECTED"
        is PrinterException.PaperOut -> "PRINTER_PAPER_OUT"
        is PrinterException.CoverOpen -> "PRINTER_COVER_OPEN"
        is PrinterException.TargetNotFound -> "TARGET_NOT_FOUND"
        else -> "USB_WRITE_FAILED"
    }

    /**
     * VP_TARGET is the target name that turns on the vpPrinter fallback in pick.
     */
    companion object {
        /** The virtual feed's local target. */
        const val VP_TARGET = "local"
    }
}

/** The USB printer handle, logging through [AppLog]. */
internal fun usbPrinters(context: Context): UsbPrinters =
    UsbPrinters(context, maxUsbChunk(), AppLog::w)
