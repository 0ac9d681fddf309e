/*
 * Finds attached USB devices that offer a printer bulk-OUT endpoint, gives each a key through
 * PrinterKeys, and sends raw bytes to them or reads their IEEE-1284 id. list() builds Found
 * records via find() and records a snapshot of each in the shared seen map; gone() later compares
 * that map with a current list to report printers that have vanished. write() and deviceId() each
 * open, claim, use, release and close their own connection under the instance monitor. Both need
 * USB permission, which requestPermission() asks the user for. Device ids are cached per key in a
 * map shared by all instances.
 */
package com.fenrilia.mps.printer

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.util.Log
import java.util.concurrent.ConcurrentHashMap

/**
 * USB printer discovery and raw bulk-OUT writes.
 */
class UsbPrinters(
    private val context: Context,
    /** Bulk-OUT write chunk size in bytes (default [DEFAULT_CHUNK]). */
    private val chunkSize: Int = DEFAULT_CHUNK,
    /** Optional log sink; default android.util.Log. */
    private val log: (String) -> Unit = { Log.w(TAG, it) },
) {
    private val usb: UsbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager

    // Carries the interface and bulk-OUT endpoint chosen by find() with the device, so write() and
    // deviceId() never search again.
    class Found(
        val device: UsbDevice,
        val iface: UsbInterface,
        val out: UsbEndpoint,
        /** Serial key, or port key when the serial is not unique, as assigned by [PrinterKeys.keys]. */
        val key: String,
        /** The device's USB serial when readable and not blank; null otherwise. */
        val serial: String?,
    ) {
        /**
         * Falls back to deviceName when productName is null; vendorId 1234 and productId 16 render
         * as "(VID 04D2 PID 0010)".
         */
        val label: String
            get() = (device.productName ?: device.deviceName) + " (VID %04X PID %04X)".format(
                device.vendorId, device.productId,
            )
    }

    /** Every connected device exposing a printer bulk-OUT interface, stamped
     *  with a key from [PrinterKeys]. Each one is also recorded for [gone]. */
    fun list(): List<Found> {
        // Devices for which find() returns null are dropped here, so index i in serials, keys and
        // found always refers to the same device.
        val located = usb.deviceList.values.mapNotNull { d -> find(d)?.let { (iface, ep) -> Triple(d, iface, ep) } }
        // Reading the serial may be refused without permission.
        val serials = located.map { (d, _, _) ->
            try {
                d.serialNumber
            } catch (e: SecurityException) {
                null
            }
        }
        // Keys are read back by index, matching each entry of located; the raw serial, even if
        // blank, goes into the key input.
        val keys = PrinterKeys.keys(located.mapIndexed { i, (d, _, _) ->
            PrinterKeys.Usb(d.vendorId, d.productId, serials[i], d.deviceName)
        })
        // A blank serial is stored as null in Found, although the blank value was still used for
        // the key.
        val found = located.mapIndexed { i, (d, iface, ep) ->
            Found(d, iface, ep, keys[i], serials[i]?.takeIf { it.isNotBlank() })
        }
        // Remember what's here right now so gone() can diff on a later call.
        found.forEach { seen[it.key] = Gone(it.key, it.device.productName, it.device.vendorId,
            it.device.productId, PrinterKeys.port(it.device.deviceName), it.serial,
            usb.hasPermission(it.device)) }
        return found
    }

    /** Snapshots recorded by earlier list() calls whose keys [PrinterKeys.gone]
     *  reports as absent from [present]. */
    fun gone(present: List<Found>): List<Gone> {
        // Compares every key remembered from earlier list() calls against the keys present now.
        val lost = PrinterKeys.gone(
            seen.keys.toList(),
            present.map { it.key },
        )
        // Keep only keys that are either just lost or still present.
        seen.keys.retainAll(lost + present.map { it.key }.toSet())
        // The lost keys survive retainAll, so their snapshots are still in seen here; mapNotNull
        // skips any key another caller removed in the meantime.
        return lost.mapNotNull(seen::get)
    }

    /** One snapshot of a device as last seen by list(). */
    class Gone(
        val key: String,
        val name: String?,
        val vendorId: Int,
        val productId: Int,
        /** Kernel port path derived from the device name. */
        val port: String,
        /** USB serial when present. */
        val serial: String?,
        /** Whether USB permission was held when last listed; cached, not live. */
        val authorized: Boolean,
    )

    // A live check, unlike the cached Gone.authorized.
    fun hasPermission(p: Found) = usb.hasPermission(p.device)

    /** Fire the system "allow" dialog. */
    fun requestPermission(p: Found) {
        // Target this package explicitly.
        val intent = Intent(permissionAction(context)).setPackage(context.packageName)
        val pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE)
        /**
         * Returns at once; the user's answer arrives later through the broadcast built above, and
         * hasPermission() stays false until the user grants access.
         */
        usb.requestPermission(p.device, pi)
    }

    /** Blocking raw bulk write of an entire ticket frame; throws PrinterIoException.
     *  Serialized on this object's monitor for the whole
     *  open->claim->write->release->close sequence. */
    @Synchronized
    fun write(p: Found, data: ByteArray) {
        // Checked before opening, so a missing grant raises PermissionDenied rather than
        // Disconnected.
        if (!usb.hasPermission(p.device)) throw PrinterIoException.PermissionDenied("no USB permission for ${p.label}")
        val conn = usb.openDevice(p.device)
            ?: throw PrinterIoException.Disconnected("openDevice failed: ${p.label}")
        try {
            if (!conn.claimInterface(p.iface, true)) {
                throw PrinterIoException.Disconnected("claimInterface failed: ${p.label}")
            }
            // Write in chunkSize windows.
            var offset = 0
            while (offset < data.size) {
                // For example, 40000 bytes with the default chunk go out as 16384, 16384, then
                // 7232.
                val n = minOf(chunkSize, data.size - offset)
                val sent = conn.bulkTransfer(p.out, data, offset, n, WRITE_TIMEOUT_MS)
                // A result of zero counts as a failure too; otherwise offset would never advance
                // and the loop would not end.
                if (sent <= 0) {
                    // Name the byte offset: a mid-stream failure leaves a partial ticket.
                    val progress = if (offset == 0) "before any byte was written"
                    else "after $offset of ${data.size} bytes (partial ticket)"
                    throw PrinterIoException.WriteFailed("bulkTransfer failed $progress")
                }
                // Advances by the bytes actually sent, which may be fewer than n; the next window
                // starts there.
                offset += sent
            }
        } finally {
            // Runs even when claimInterface failed or a write threw, so the connection is always
            // closed.
            conn.releaseInterface(p.iface)
            conn.close()
        }
    }

    /** Cached IEEE-1284 device id, if already read — non-blocking (no control
     *  transfer). */
    fun cachedDeviceId(p: Found): String? = cachedDeviceId(p.key)

    /** Same cache keyed directly. */
    fun cachedDeviceId(key: String): String? = deviceIds[key]?.takeIf { it.isNotEmpty() }

    /** IEEE-1284 device id via the printer-class GET_DEVICE_ID control transfer
     *  (request type 0xA1, wValue=0, wIndex=(ifaceNumber<<8)|altSetting): a
     *  big-endian length prefix then the "MFG:...;MDL:...;" string.
     *  Best-effort + cached; null on any failure. */
    @Synchronized
    fun deviceId(p: Found): String? {
        // A cached "" marks an earlier failure and yields null without another control transfer.
        deviceIds[p.key]?.let { return it.ifEmpty { null } }
        // Missing permission returns null without caching, so a call after permission is granted
        // still tries the read.
        if (!usb.hasPermission(p.device)) return null
        val conn = usb.openDevice(p.device) ?: return null
        val raw = try {
            // A refused claim produces "", which is cached like any other failure.
            if (!conn.claimInterface(p.iface, true)) ""
            else try {
                val buf = ByteArray(1024)
                // wIndex puts the interface id in the high byte and the alternate setting in the
                // low byte, e.g. interface 1, alt 0 gives 0x0100; the timeout is 1000 ms.
                val n = conn.controlTransfer(
                    REQUEST_TYPE, REQUEST, 0, (p.iface.id shl 8) or p.iface.alternateSetting,
                    buf, buf.size, 1000,
                )
                if (n > 2) {
                    // The big-endian prefix counts its own two bytes: with n = 50 and len = 48, 46
                    // characters are read from offset 2; a len below 2 yields an empty string.
                    val len = ((buf[0].toInt() and 0xFF) shl 8) or (buf[1].toInt() and 0xFF)
                    // ISO-8859-1 turns each byte into exactly one char; control characters are
                    // removed, then the ends are trimmed.
                    String(buf, 2, maxOf(0, minOf(n, len) - 2), Charsets.ISO_8859_1)
                        .filter { !it.isISOControl() }.trim()
                } else ""
            } finally {
                conn.releaseInterface(p.iface)
            }
        } catch (e: Exception) {
            // The exception is logged and turned into "", which is then cached and never retried
            // for this key.
            log("GET_DEVICE_ID failed for ${p.label}: $e")
            ""
        } finally {
            conn.close()
        }
        deviceIds[p.key] = raw
        return raw.ifEmpty { null }
    }

    /** Returns (bulk-out interface, its out endpoint) or null. */
    private fun find(d: UsbDevice): Pair<UsbInterface, UsbEndpoint>? {
        // Flatten into plain values and run the pure selector; map the index
        // pair back to real objects.
        val ifaces = List(d.interfaceCount) { d.getInterface(it) }
        // Bulk type is encoded as XFER_BULK and OUT direction as DIR_OUT, anything else as -1;
        // these plain values are what PrinterInterfaces.choose inspects.
        val model = ifaces.map { iface ->
            PrinterInterfaces.Iface(
                iface.interfaceClass,
                List(iface.endpointCount) { e ->
                    iface.getEndpoint(e).let { ep ->
                        PrinterInterfaces.Endpoint(
                            if (ep.type == UsbConstants.USB_ENDPOINT_XFER_BULK) PrinterInterfaces.XFER_BULK else -1,
                            if (ep.direction == UsbConstants.USB_DIR_OUT) PrinterInterfaces.DIR_OUT else -1,
                        )
                    }
                },
            )
        }
        // A null here means no interface qualified, and list() then leaves the device out.
        val (ifaceIdx, outIdx) = PrinterInterfaces.choose(model) ?: return null
        val iface = ifaces[ifaceIdx]
        return iface to iface.getEndpoint(outIdx)
    }

    // Both maps live in the companion, so every UsbPrinters instance and thread reads and writes
    // the same entries.
    companion object {
        /** Default bulk-OUT write chunk. */
        const val DEFAULT_CHUNK = 16384

        private const val TAG = "mps-printer-io"

        // Timeout for each bulk-OUT transfer.
        private const val WRITE_TIMEOUT_MS = 5000

        // deviceId() results per key, shared across UsbPrinters instances.
        // A failed read is stored as "" and is not retried.
        private val deviceIds = ConcurrentHashMap<String, String>()

        // Last-seen snapshots per key, used by gone() to diff.
        private val seen = ConcurrentHashMap<String, Gone>()

        // Printer-class GET_DEVICE_ID: class request, device-to-host, to interface.
        private const val REQUEST_TYPE = 0xA1
        private const val REQUEST = 0

        /** Permission action string. */
        fun permissionAction(context: Context) = "${context.packageName}.USB_PERMISSION"
    }
}
