/*
 * Chooses which USB interface and endpoint to send print data through, working on plain
 * descriptions so no live device is needed. `choose` scans the list once for each accepted class
 * and returns the first bulk OUT endpoint it finds.
 */
package com.fenrilia.mps.printer

/**
 * Pure printer-interface selection: the first printer-class (then vendor-specific)
 * interface with a bulk OUT endpoint.
 */
object PrinterInterfaces {
    /** USB printer interface class byte. */
    const val CLASS_PRINTER = 7

    /** USB vendor-specific class byte. */
    const val CLASS_VENDOR = 255

    /** USB bulk transfer type and OUT direction values. */
    const val XFER_BULK = 2
    const val DIR_OUT = 0

    /** One endpoint as (transfer_type, direction) — the only attributes chosen on. */
    data class Endpoint(val type: Int, val direction: Int)

    /** One interface as its class byte plus its endpoints. */
    data class Iface(val interfaceClass: Int, val endpoints: List<Endpoint>)

    /**
     * Returns (interface index, endpoint index) of the chosen endpoint, or null.
     *
     * Printer-class interfaces are preferred, then vendor-specific ones; no other
     * class is considered.
     */
    fun choose(ifaces: List<Iface>): Pair<Int, Int>? {
        /**
         * The class is the outer loop, so a printer-class interface beats an earlier
         * vendor-specific one. For example, classes [255, 7], each with a bulk OUT endpoint, give
         * (1, 0).
         */
        for (cls in listOf(CLASS_PRINTER, CLASS_VENDOR)) {
            for ((i, iface) in ifaces.withIndex()) {
                if (iface.interfaceClass != cls) continue
                val e = iface.endpoints.indexOfFirst {
                    it.type == XFER_BULK && it.direction == DIR_OUT
                }
                // Within a class, the lowest-indexed interface that has a match wins, along with
                // its first bulk OUT endpoint.
                if (e >= 0) return i to e
            }
        }

        /**
         * Also reached for an empty list.
         */
        return null
    }
}
