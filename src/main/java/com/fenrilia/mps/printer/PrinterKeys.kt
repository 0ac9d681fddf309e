/*
 * Turns USB printer descriptions into string keys and compares key sets between scans. `keys`
 * gives a serial key when that serial is unique, otherwise a port key. `gone` reports vanished
 * keys but tolerates port changes.
 */
package com.fenrilia.mps.printer

/** Builds stable keys for USB printers and finds keys that have disappeared. */
object PrinterKeys {
    data class Usb(val vendorId: Int, val productId: Int, val serial: String?, val port: String)

    // Length of the `vvvv:pppp` base prefix.
    private const val BASE_LEN = 9

    /**
     * One key per printer, in `printers` order: `vvvv:pppp:serial` when the serial is
     * unique among printers with the same base, else `vvvv:pppp@port`.
     */
    fun keys(printers: List<Usb>): List<String> {
        // How many printers share each (base, serial) pair?
        val withSerial = printers.filter { !it.serial.isNullOrBlank() }
        // A null or blank serial is never counted. The counts are per (base, serial), so different
        // models sharing a serial still get serial keys.
        val counts = withSerial.groupingBy { base(it) to it.serial }.eachCount()
        return printers.map { printer ->
            val serial = printer.serial
            // For example, two 04b8:0202 printers with serial ABC give a count of 2, so both fall
            // back to port keys such as 04b8:0202@002/004.
            if (!serial.isNullOrBlank() && counts[base(printer) to serial] == 1) {
                "${base(printer)}:$serial"
            } else {
                "${base(printer)}@${printer.port}"
            }
        }
    }

    /**
     * Strip the `/dev/bus/usb/` prefix: `/dev/bus/usb/002/004` → `002/004`.
     */
    fun port(deviceName: String): String = deviceName.removePrefix("/dev/bus/usb/")

    /**
     * Seen keys absent from the present set, sorted. A port-keyed entry
     * (`vvvv:pppp@port`) is not reported while any present key shares its base,
     * since the port changes when the device is plugged in again.
     */
    fun gone(seen: Collection<String>, present: Collection<String>): List<String> {
        // Taking `BASE_LEN` characters expects each key to start with the hex base that `keys`
        // builds.
        val presentBases = present.map { it.take(BASE_LEN) }.toSet()
        // For example, seen 04b8:0202@002/004 with present 04b8:0202@002/005 reports nothing.
        return seen.filter { key ->
            key !in present && (!('@' in key) || key.take(BASE_LEN) !in presentBases)
        }.sorted()
    }

    /** `vvvv:pppp` in four-digit lowercase hex. */
    private fun base(p: Usb): String = "%04x:%04x".format(p.vendorId, p.productId)
}
