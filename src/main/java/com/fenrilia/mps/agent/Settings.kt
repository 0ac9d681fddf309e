/*
 * Keeps the user's choices in the app's SharedPreferences, so they last across restarts. Every
 * property reads and writes the preferences directly, so any number of Settings objects over the
 * same context see the same values. Network printers are stored as one address per line, one entry
 * per printer: NetworkAddress.same decides whether two spellings name the same printer.
 */
package com.fenrilia.mps.agent

import android.content.Context
import com.fenrilia.mps.core.CutMode
import com.fenrilia.mps.printer.NetworkAddress

/** 用户设置（SharedPreferences）。 */
class Settings(context: Context) {

    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** 界面语言代码（I18n.LANGS）；空 = 跟随系统。 */
    var uiLang: String
        get() = prefs.getString("uiLang", "") ?: ""
        set(v) = prefs.edit().putString("uiLang", v).apply()

    /** 播报语言："both"（先中文后越南语）、"zh"、"vi"。 */
    var announceLang: String
        get() = prefs.getString("announceLang", "both") ?: "both"
        set(v) = prefs.edit().putString("announceLang", v).apply()

    /** 新订单/打印失败时是否语音播报。 */
    var announce: Boolean
        get() = prefs.getBoolean("announce", true)
        set(v) = prefs.edit().putBoolean("announce", v).apply()

    /** 打开界面时自动启动打印服务。 */
    var autoStart: Boolean
        get() = prefs.getBoolean("autoStart", true)
        set(v) = prefs.edit().putBoolean("autoStart", v).apply()

    /** Receipt paper width in mm, 58 or 80; the screen shows anything but 58 as 80. */
    var paperMm: Int
        get() = prefs.getInt("paperMm", 80)
        set(v) = prefs.edit().putInt("paperMm", v).apply()

    /** 虚拟打印机（9100 端口）开关，默认关。 */
    var vpEnabled: Boolean
        get() = prefs.getBoolean("vpEnabled", false)
        set(v) = prefs.edit().putBoolean("vpEnabled", v).apply()

    /** 虚拟打印机收到文字的编码，取 [VP_ENCODINGS] 的值之一。 */
    var vpEncoding: String
        get() = prefs.getString("vpEncoding", "utf8") ?: "utf8"
        set(v) = prefs.edit().putString("vpEncoding", v).apply()

    /** 虚拟打印输出到的打印机 key；"" = 未指定。 */
    var vpPrinter: String
        get() = prefs.getString("vpPrinter", "") ?: ""
        set(v) = prefs.edit().putString("vpPrinter", v).apply()

    var serverUrl: String
        get() = prefs.getString("serverUrl", DEFAULT_SERVER_URL) ?: DEFAULT_SERVER_URL
        set(v) = prefs.edit().putString("serverUrl", v).apply()

    /** 网口打印机地址，按添加顺序。 */
    val networkPrinters: List<String>
        get() = (prefs.getString("networkPrinters", "") ?: "").split('\n').filter { it.isNotBlank() }

    /** 裁切方式；界面上没有此选项，固定半切。 */
    val cut: CutMode
        get() = CutMode.Partial

    /** Adds [addr] unless an entry already names the same printer. */
    fun addNetwork(addr: String) {
        val list = networkPrinters
        if (list.any { NetworkAddress.same(it, addr) }) return
        saveNetwork(list + addr.trim())
    }

    /** Removes [addr], and any other spelling of the same printer. */
    fun removeNetwork(addr: String) {
        saveNetwork(networkPrinters.filterNot { it == addr || NetworkAddress.same(it, addr) })
    }

    private fun saveNetwork(list: List<String>) {
        prefs.edit().putString("networkPrinters", list.joinToString("\n")).apply()
    }

    companion object {
        private const val PREFS = "settings"
        private const val DEFAULT_SERVER_URL = "wss://print.vendor.example/v1/devices/ws"

        /** (存储值, 显示名)；第一项 auto = 按收到的内容判断。 */
        val VP_ENCODINGS: List<Pair<String, Int>> = listOf(
            "auto" to R.string.common_encoding_auto,
            "utf8" to R.string.common_encoding_utf8,
            "big5" to R.string.common_encoding_big5,
            "gbk" to R.string.common_encoding_gbk,
            "cp1258" to R.string.common_encoding_cp1258,
        )

        /** App 私有文件目录（引擎的数据目录）。 */
        fun dataDir(context: Context): String = context.filesDir.absolutePath
    }
}
