package com.fenrilia.mps.printer

/**
 * A printer entry with its identity, USB details and connection state.
 */
data class PrinterInfo(
    val key: String,
    val label: String,
    val vendorId: Int?,
    val productId: Int?,
    val serial: String?,
    val port: String?,
    val connected: Boolean,
    val authorized: Boolean,
    val online: Boolean?,
    val deviceId: String?,
) {
    /** True when the key carries the `net:` prefix. */
    val isNetwork: Boolean
        get() = key.startsWith(NetworkAddress.KEY_PREFIX)
}
