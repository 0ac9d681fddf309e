/*
 * Collects device identifiers from Build fields, system properties and network interfaces; every
 * lookup except osVersion returns null rather than throwing when nothing usable is found, and the
 * methods share no state.
 */
package com.fenrilia.mps.agent

import android.os.Build
import java.net.NetworkInterface
import java.util.Collections

object DeviceIds {

    /** OS 版本，例如 "Android 13"。 */
    @Suppress("DEPRECATION")
    fun osVersion(): String = "Android ${Build.VERSION.RELEASE}"

    /**
     * SoC/硬件。优先 Build.SOC_MODEL（API 31+），再退 Build.HARDWARE。
     * 排除 "unknown"/空。
     */
    fun chipset(): String? {
        // SOC_MODEL is read only on API 31+; on older devices, or when it is "unknown", HARDWARE
        // is used, and null results if both are blank or unknown.
        val soc = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) Build.SOC_MODEL else null
        return listOf(soc, Build.HARDWARE)
            .firstOrNull { !it.isNullOrBlank() && !it.equals("unknown", ignoreCase = true) }
    }

    /**
     * 设备序列号（多数设备需系统权限）。拿不到时返回 null。
     */
    fun serial(): String? {
        // The sequence is lazy, so Build.SERIAL and the reflective ro.serialno lookup run only
        // when every earlier candidate was null, blank or "unknown".
        val candidates = sequence {
            yield(
                try {
                    Build.getSerial()
                } catch (e: Exception) {
                    null
                }
            )
            yield(Build.SERIAL)
            yield(
                try {
                    @Suppress("PrivateApi")
                    val cls = Class.forName("android.os.SystemProperties")
                    cls.getMethod("get", String::class.java)
                        .invoke(null, "ro.serialno") as? String
                } catch (e: Exception) {
                    null
                }
            )
        }
        return candidates
            .mapNotNull { it?.trim() }
            .firstOrNull { it.isNotEmpty() && !it.equals("unknown", ignoreCase = true) }
    }

    /**
     * WiFi/有线网卡 MAC，小写冒号格式。伪值 "02:00:00:00:00:00" 当作「拿不到」。
     */
    fun mac(): String? {
        try {
            val ifaces = NetworkInterface.getNetworkInterfaces()?.let { Collections.list(it) } ?: emptyList()
            // eth0 is preferred over wlan0; an interface that is absent, lacks a 6-byte address or
            // has all-zero bytes is skipped.
            for (name in listOf("eth0", "wlan0")) {
                val addr = ifaces.firstOrNull { it.name == name }?.hardwareAddress
                    ?.takeIf { it.size == 6 && it.any { b -> b != 0.toByte() } } ?: continue
                // Each byte formats as lowercase two-digit hex, so a byte of -1 becomes "ff".
                val mac = addr.joinToString(":") { "%02x".format(it) }
                if (mac != "02:00:00:00:00:00") return mac   // 伪默认 MAC = 不可用
            }
        } catch (e: Exception) {
            // 读取网卡失败时按拿不到处理
        }
        return null
    }
}
