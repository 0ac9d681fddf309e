/*
 * Sends raw print data to network printers over short TCP connections and keeps a reachability
 * cache per host:port. write serializes jobs per endpoint with a lock object and counts itself as
 * printing in the shared Probe record while it runs. On exit it sets the cached state from whether
 * the connect succeeded. online only reads that cache; when the entry is stale and nothing is
 * printing, it starts one background connect whose result is kept only if no write updated the
 * entry meanwhile. Probe fields are read and changed only while holding the probes monitor.
 */
package com.fenrilia.mps.printer

import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

/**
 * 网口读写器：把打印数据经 TCP socket 发到网络打印机的 RAW 口（常见 :9100）。
 * 和 [UsbPrinters] 对应——同样做**出口连接的串行化**，只是口换成了 socket。
 *
 * 每次写都是**短连**——连上、写出、关闭；连不上或写出失败，一律抛 [PrinterIoException]。
 *
 * 同一打印机（host:port）上的写入**串行**——持锁整段写完再放锁，这段时间其它 [write] 阻塞等候。
 *
 * 可达性（[online]）经后台 TCP 试连维护，但**打印期间不探测**；写入结束后按本次能否连上
 * 直接刷新可达性。
 */
object NetworkPrinters {

    private const val CONNECT_TIMEOUT_MS = 5_000
    private const val PROBE_TIMEOUT_MS = 3_000

    /** 后台 TCP 试连的最小间隔。 */
    const val PROBE_EVERY_MS = 20_000L

    // 每个打印机（host:port）的写入串行化锁；等候无界。
    private val locks = ConcurrentHashMap<String, Any>()

    /**
     * online and at hold the last result and when it was taken on the now() clock. probing stops a
     * second probe from being queued, and printing counts writes in progress, so probes are
     * neither started nor applied during a job.
     */
    private class Probe {
        var online: Boolean? = null
        var at: Long? = null
        var probing: Boolean = false
        var printing: Int = 0
    }

    private val probes = HashMap<String, Probe>()
    /**
     * The threads are daemons, so pending probes never keep the process alive.
     */
    private val probeThreads = Executors.newCachedThreadPool { r -> Thread(r, "net-probe").apply { isDaemon = true } }

    // 可达性探测经由它——测试可替换成 fake。
    internal var connect: (host: String, port: Int) -> Boolean = ::reachable

    /**
     * 网口打印机当前在线状态：true 可达、false 不可达（含地址非法）、null 未知。
     * 直接返回缓存值；缓存过期且无打印进行时，在后台线程异步试连一次。
     */
    fun online(addr: String): Boolean? {
        // An address that does not parse is reported offline rather than unknown, and no cache
        // entry is created for it.
        val (host, port) = NetworkAddress.parse(addr) ?: return false
        val key = "$host:$port"
        return synchronized(probes) {
            val probe = probes.getOrPut(key) { Probe() }
            val now = now()
            if (!probe.probing && probe.printing == 0) {
                val at = probe.at
                if (at == null || now - at >= PROBE_EVERY_MS) {
                    probe.probing = true
                    probeThreads.execute {
                        val result = connect(host, port)
                        synchronized(probes) {
                            probe.probing = false
                            if (probe.printing == 0) {
                                val last = probe.at
                                // Here now is the probe's start time. A write that finished later
                                // has set a later at, so the older probe result is dropped.
                                // Example: the probe starts at 1000, a write ends at 1500, the
                                // probe returns at 2000; 1500 <= 1000 fails and the write's result
                                // stays.
                                if (last == null || last <= now) {
                                    probe.online = result
                                    probe.at = now()
                                }
                            }
                        }
                    }
                }
            }
            // This returns the value cached before any probe just queued, so the first call for an
            // endpoint returns null.
            probe.online
        }
    }

    /**
     * 把 [data] 写到网口打印机。同一地址串行；地址非法、连接或发送失败时抛错。
     * 结束后刷新可达性缓存：连上过即为 true，连不上为 false。
     */
    fun write(addr: String, data: ByteArray) {
        val (host, port) = NetworkAddress.parse(addr)
            ?: throw PrinterIoException.Disconnected("bad printer address \"$addr\"")
        val key = "$host:$port"
        // The count is taken before waiting on the lock, so queued writers also hold off probes.
        synchronized(probes) { probes.getOrPut(key) { Probe() }.printing += 1 }
        var reached = false
        try {
            val lock = locks.getOrPut(key) { Any() }
            synchronized(lock) {
                Socket().use { sock ->
                    try {
                        sock.connect(InetSocketAddress(InetAddress.getByName(host), port), CONNECT_TIMEOUT_MS)
                    } catch (e: IOException) {
                        throw PrinterIoException.Disconnected("connect $host:$port: $e")
                    }
                    // reached is set only after connect succeeds. A send failure therefore still
                    // marks the printer reachable, while a connect failure marks it offline.
                    reached = true
                    try {
                        sock.getOutputStream().let { it.write(data); it.flush() }
                        // 写完先关闭输出方向，让对端读到 EOF。
                        sock.shutdownOutput()
                    } catch (e: IOException) {
                        // Bytes may already have reached the printer, so this throws WriteFailed
                        // instead of Disconnected and callers can tell the two cases apart.
                        throw PrinterIoException.WriteFailed("write to $host:$port (may be partial): $e")
                    }
                }
            }
        } finally {
            synchronized(probes) {
                val p = probes.getValue(key)
                p.printing -= 1
                // 按本次能否连上刷新可达性
                p.online = reached
                // Refreshing at here also makes the next online call wait a full PROBE_EVERY_MS
                // before probing again.
                p.at = now()
            }
        }
    }

    /** 测试：丢弃可达性探测缓存。 */
    internal fun reset() { synchronized(probes) { probes.clear() } }

    /** 短连一次，能 connect 上即视为可达（不发数据），供 [online] 用。 */
    private fun reachable(host: String, port: Int): Boolean = try {
        // This only connects and sends no data; use closes the socket as soon as the connect
        // returns.
        Socket().use { it.connect(InetSocketAddress(InetAddress.getByName(host), port), PROBE_TIMEOUT_MS) }
        true
    } catch (e: IOException) {
        false
    }

    /** 单调时钟（ms），[online] / [write] 共用。 */
    private fun now(): Long = System.nanoTime() / 1_000_000
}
