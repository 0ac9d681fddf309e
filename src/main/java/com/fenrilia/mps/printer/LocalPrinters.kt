/*
 * Routes writes and listings for directly attached printers: a key with the network prefix goes to
 * NetworkPrinters by its address, and any other key is looked up among the USB devices attached
 * right now. list merges three sources in a fixed order: live USB devices, remembered USB devices
 * that are gone, and configured network addresses. The network address supplier is called on every
 * use, so changes to it appear without rebuilding this object.
 */
package com.fenrilia.mps.printer

/**
 * Mediator 门面：把 USB 与网口两类直接连接的打印机统一成一套接口，调用方不必关心
 * 某台是哪一种。按 [NetworkAddress] 的 key 前缀做路由：
 *
 *   • "net:<addr>" → [NetworkPrinters]（网口出口）
 *   • 其余          → [UsbPrinters]（USB 设备出口）
 *
 * [UsbPrinters] / [NetworkPrinters] 各自负责具体读写；本门面只负责分发。
 */
class LocalPrinters(
    private val usb: UsbPrinters,
    private val networkAddresses: () -> List<String>,
) {

    /** 写出到 [key] 指定的打印机（USB 或网口）。USB 未接入时抛 Disconnected。 */
    fun write(key: String, data: ByteArray) {
        // A prefixed key never reaches the USB lookup. The remaining address is handed to
        // NetworkPrinters unparsed, and it throws there if the address is invalid.
        NetworkAddress.fromKey(key)?.let {
            NetworkPrinters.write(it, data)
            return
        }
        // Matching uses a fresh USB list, so the key of a device unplugged since the last list()
        // call fails here with Disconnected.
        val target = usb.list().firstOrNull { it.key == key }
            ?: throw PrinterIoException.Disconnected("printer $key not attached")
        usb.write(target, data)
    }

    /**
     * 全部直连打印机（USB + 网口），USB 总在前。
     *
     * 包含已在线**与已离线**的 USB 设备——已离线的以 connected = false、online = false
     * 出现，而不是从列表中消失。
     */
    fun list(): List<PrinterInfo> {
        val liveUsb = usb.list()
        val attached = liveUsb.map { d ->
            PrinterInfo(
                key = d.key,
                label = d.device.productName ?: d.device.deviceName,
                vendorId = d.device.vendorId,
                productId = d.device.productId,
                serial = d.serial,
                port = PrinterKeys.port(d.device.deviceName),
                online = true,
                authorized = usb.hasPermission(d),
                connected = true,
                deviceId = usb.deviceId(d),
            )
        }

        // 已记录但当前未接入的 USB 设备 → 已断开。deviceId 取缓存值。
        val disconnected = usb.gone(liveUsb).map { m ->
            PrinterInfo(
                key = m.key,
                label = m.name ?: String.format("USB %04X:%04X", m.vendorId, m.productId),
                vendorId = m.vendorId,
                productId = m.productId,
                serial = m.serial,
                port = m.port,
                online = false,
                authorized = m.authorized,
                connected = false,
                deviceId = usb.cachedDeviceId(m.key),
            )
        }

        // Network entries always report authorized and connected as true. Only online varies, and
        // it is null until a background probe has cached a result.
        val network = networkAddresses().map { a ->
            PrinterInfo(
                key = NetworkAddress.key(a),
                label = "网口 $a",
                vendorId = null,
                productId = null,
                serial = null,
                port = null,
                online = NetworkPrinters.online(a),
                authorized = true,
                connected = true,
                deviceId = null,
            )
        }
        return attached + disconnected + network
    }

    /** 全部直连打印机的 key（USB + 网口）。 */
    fun keys(): List<String> = usb.list().map { it.key } + networkAddresses().map { NetworkAddress.key(it) }
}
