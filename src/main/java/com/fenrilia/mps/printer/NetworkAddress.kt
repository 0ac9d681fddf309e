/*
 * Parses typed printer addresses into a normalized host and port, and wraps an address into a
 * routing key or takes it back out. parse tries IPv4, then bracketed IPv6, then bare IPv6, and
 * same compares parsed results, so different spellings of one address count as equal.
 */
package com.fenrilia.mps.printer

import java.net.Inet6Address
import java.net.InetAddress

/**
 * 网口打印机（常开 9100 原始打印口）的地址与 key 约定。出口不是 USB 口而是 TCP socket。
 *
 * "net:" 前缀 = 网口打印机，路由时把它识别成另一种出口；前缀后面就是地址。
 */
object NetworkAddress {

    /** 标识"网口直连打印机"的 key 前缀；剩下的就是地址。 */
    const val KEY_PREFIX = "net:"

    /** 未写端口时的默认端口（RAW 9100）。 */
    const val RAW_PORT = 9100

    private val ipv4 = Regex("""^(\d{1,3})\.(\d{1,3})\.(\d{1,3})\.(\d{1,3})(?::(\d{1,5}))?$""")
    private val bracketed = Regex("""^\[([0-9A-Fa-f:.]+)](?::(\d{1,5}))?$""")
    /**
     * This needs at least two colons, so IPv4 with a port or a plain hostname never matches here,
     * while dots let an embedded IPv4 tail through to the resolver.
     */
    private val bareIpv6 = Regex("""^[0-9A-Fa-f:.]*:[0-9A-Fa-f:.]*:[0-9A-Fa-f:.]*$""")

    /**
     * 从用户输入解析出 (host, port)。接受：
     *  - IPv4 / IPv4:port
     *  - `[v6]` / `[v6]:port`
     *  - **裸 IPv6**（>=2 个冒号，没括号无端口，如 `fe80::1`）→ 按 **9100** 端口连接
     *
     * IPv4 各段按数值归一，字面 IPv6 经系统解析器规范化。其它输入一律返回 null，不抛。
     */
    fun parse(text: String): Pair<String, Int>? {
        val t = text.trim()
        ipv4.matchEntire(t)?.let { m ->
            val octets = m.groupValues.subList(1, 5).map { it.toInt() }
            if (octets.any { it > 255 }) return null
            val port = port(m.groupValues[5]) ?: return null
            return octets.joinToString(".") to port
        }
        bracketed.matchEntire(t)?.let { m ->
            val host = ipv6(m.groupValues[1]) ?: return null
            val port = port(m.groupValues[2]) ?: return null
            return host to port
        }
        if (bareIpv6.matches(t)) {  // >=2 个冒号 → 按 IPv6 处理；裸写无端口 → RAW9100
            val host = ipv6(t) ?: return null
            return host to RAW_PORT
        }
        return null
    }

    /** 把 addr 包成 key。 */
    fun key(addr: String): String = "$KEY_PREFIX${addr.trim()}"

    /** 若 key 是网口打印机，取出地址部分；否则 null。 */
    fun fromKey(key: String): String? =
        if (key.startsWith(KEY_PREFIX)) key.removePrefix(KEY_PREFIX) else null

    /** 两个原始输入是否指向同一个网口打印机（解析后归一等价）。 */
    fun same(a: String, b: String): Boolean {
        val pa = parse(a) ?: return false
        // If a parses but b does not, the pair is compared with null and the result is false.
        return pa == parse(b)
    }

    private fun port(raw: String): Int? {
        // An empty group means no port was typed, so the default applies. A port of 0 or above
        // 65535 yields null and rejects the whole input.
        if (raw.isEmpty()) return RAW_PORT
        val p = raw.toIntOrNull() ?: return null
        return if (p in 1..65535) p else null
    }

    /** 把 IPv6 规范化，使同一地址的不同书写归一相等；非 IPv6 返回 null。 */
    private fun ipv6(host: String): String? =
        try {
            (InetAddress.getByName(host) as? Inet6Address)?.hostAddress
        } catch (_: Exception) {
            // Any resolver failure counts as "not IPv6", and parse then rejects the input.
            null
        }
}
