/*
 * Builds the agent's single settings-and-status screen and keeps it in sync with the background
 * print service. onCreate creates the shared helpers (Settings, the USB printer list,
 * PrinterBridge and Ui). It then assembles the cards into one column, or into two columns on wide
 * screens. Each card builder stores its live views in lateinit fields. A self-reposting Runnable
 * on the main Handler runs from onResume to onPause and calls render() about once a second.
 * render() fills those fields from PrintService's static snapshots, Announcer.ttsState and
 * Settings. User changes are written to Settings, and many of them call restartService(). Test
 * prints build their bytes on the main thread and write them through PrinterBridge on a worker
 * thread.
 */
package com.fenrilia.mps.agent

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import com.fenrilia.mps.core.MpsException
import com.fenrilia.mps.core.MpsLabel
import com.fenrilia.mps.core.PrinterException
import com.fenrilia.mps.core.labelTestBytes
import com.fenrilia.mps.core.knownPrinterModel
import com.fenrilia.mps.core.printerLabel
import com.fenrilia.mps.core.testPageBytes
import com.fenrilia.mps.printer.NetworkAddress
import com.fenrilia.mps.printer.NetworkPrinters
import com.fenrilia.mps.printer.PrinterKeys
import com.fenrilia.mps.printer.UsbPrinters
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 主界面 —— 单屏：状态、配对码、打印机、语音、服务控制、高级。
 * 全部可滚动；宽屏时限制宽度或分成两栏。
 */
class MainActivity : Activity() {

    /**
     * All of these lateinit fields are set in onCreate before the first render(). That order
     * always holds, because the refresh chain is only posted in onResume.
     */
    private lateinit var settings: Settings
    private lateinit var printers: UsbPrinters
    /**
     * The bridge's keys() list feeds the virtual-print output chooser and the printer count used
     * when a test button looks up label parameters.
     */
    private lateinit var bridge: PrinterBridge
    private lateinit var ui: Ui

    // 顶栏
    private lateinit var statusPill: TextView

    // 配对
    private lateinit var codeBox: LinearLayout
    /**
     * render() hides this caption on every pass and shows it again only in the branch that
     * displays a live pairing code.
     */
    private lateinit var codeCaption: TextView
    /**
     * This view is reused for the pairing code, the revoked notice, the dash and the ellipsis.
     * render() therefore resets its text, size and colour in each branch, so nothing carries over
     * from the previous state.
     */
    private lateinit var headline: TextView
    private lateinit var subline: TextView
    /**
     * Its visibility is always the inverse of codeBox, both driven by the same trusted flag in
     * render().
     */
    private lateinit var pairedRow: LinearLayout
    private lateinit var pairedPill: TextView
    private lateinit var ssnView: TextView

    // 本机/虚拟打印
    private lateinit var statusView: TextView
    private lateinit var vpView: TextView
    private lateinit var vpPrinterView: TextView
    private lateinit var ttsView: TextView
    private lateinit var printersView: TextView
    /**
     * renderPrinters() empties and refills this box whenever the fingerprint in printersShown
     * changes.
     */
    private lateinit var printersBox: LinearLayout
    /** printersBox 里当前渲染的内容指纹。1Hz 刷新时相同就不重建。 */
    private var printersShown = ""

    /**
     * Both the refresh loop and restartService()'s delayed start are posted here. onPause removes
     * only refresh, so a pending restart still fires.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Each run renders and then reposts itself one second later. The chain starts with the
     * immediate post in onResume and ends when onPause removes the callback.
     */
    private val refresh = object : Runnable {
        override fun run() {
            render()
            handler.postDelayed(this, 1000)
        }
    }

    // ===== 生命周期 =====

    /** 把 Activity 自己包一层语言，resources 才读得到 values-xx。 */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(I18n.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Settings and the USB printer list must exist before PrinterBridge, which takes both.
        // AppLog is initialised early so that later steps can log.
        settings = Settings(this)
        AppLog.init(this)
        printers = usbPrinters(this)
        bridge = PrinterBridge(printers, settings)
        Announcer.init(this)
        // Restores the saved announcement language at startup, so voice output matches the setting
        // without the voice card having to be touched.
        Announcer.setLang(settings.announceLang)
        ui = Ui(this)

        // Same colour as the header bar background, so the status bar and header read as one band.
        window.statusBarColor = Palette.PRIMARY
        // For example, a 900 dp wide screen meets the threshold and gets two columns, while 600 dp
        // stays single-column.
        val twoColumns = resources.configuration.screenWidthDp >= TWO_COLUMNS_DP

        // Compact screens get tighter card gaps and outer padding; Ui.dp converts these values to
        // pixels.
        val sectionGap = if (ui.compact) 10 else 14
        val pad = ui.dp(if (ui.compact) 10 else 16)

        // 横排用外层 row，每栏再套一个竖排 column。
        val content = if (twoColumns) ui.row().also { it.gravity = Gravity.TOP } else ui.vertical()
        content.setPadding(pad, pad, pad, ui.dp(24))

        // In single-column mode left and right are both the content view, so cards simply stack in
        // call order. In two-column mode pairing, voice and service go left, and printer and
        // advanced go right.
        val left = if (twoColumns) ui.vertical() else content
        val right = if (twoColumns) ui.vertical() else content

        // 自上而下：配对 → 打印机 → 语音 → 服务 → 高级
        left.section(sectionGap, pairingCard())
        right.section(sectionGap, printerCard())
        left.section(sectionGap, voiceCard())
        left.section(sectionGap, serviceCard())
        right.section(sectionGap, advancedCard())

        if (twoColumns) {
            // Width 0 with weights 2 and 3 splits the row so the left column gets two fifths and
            // the right three fifths.
            content.addView(left, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 2f))
            val rightLp = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 3f)
            rightLp.marginStart = ui.dp(16)
            content.addView(right, rightLp)
        }

        // 宽屏时限制内容最大宽度；并排时上限更宽。
        val maxWidth = when {
            twoColumns && resources.configuration.screenWidthDp > 1240 -> ui.dp(1240)
            twoColumns -> FrameLayout.LayoutParams.MATCH_PARENT
            resources.configuration.screenWidthDp > 760 -> ui.dp(720)
            else -> FrameLayout.LayoutParams.MATCH_PARENT
        }

        // The FrameLayout lets a capped content width be centred horizontally inside the
        // full-width scroll area.
        val frame = FrameLayout(this).apply {
            addView(content, FrameLayout.LayoutParams(
                maxWidth,
                FrameLayout.LayoutParams.WRAP_CONTENT
            ).also { it.gravity = Gravity.CENTER_HORIZONTAL })
        }
        val scroller = ScrollView(this).apply {
            addView(frame)
        }

        // The header stays fixed above the scroller. The scroller's zero height with weight 1
        // makes it fill the remaining space.
        val root = ui.vertical().apply {
            setBackgroundColor(Palette.BG)
            addView(header(), LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            addView(scroller, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        }
        setContentView(root)

        // The service is started only if it has not yet published any status. A recreate, such as
        // after a language change, therefore does not restart a service that is already running.
        if (settings.autoStart && PrintService.lastStatus == null) {
            PrintService.start(this)
        }
    }

    /**
     * The gap is decided from childCount at the moment of adding, so call order determines which
     * card counts as first in a column.
     */
    private fun LinearLayout.section(gap: Int, card: LinearLayout) {
        addView(card, ui.full(if (childCount == 0) 0 else gap))
    }

    // ===== 顶栏 =====

    private fun header(): View {
        val bar = ui.vertical().apply {
            setBackgroundColor(Palette.PRIMARY)
            val side = ui.dp(if (ui.compact) 14 else 18)
            setPadding(side, ui.dp(14), side, ui.dp(14))
        }
        // Starts with the "starting" text and colours; the first render() tick replaces it with
        // the real connection state.
        statusPill = ui.pill(getString(R.string.common_status_starting), Palette.WARNING, Palette.WHITE).apply {
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
        }
        // 紧凑屏时状态胶囊另起一行，否则放在标题行末尾。
        val row = ui.row().apply {
            addView(ui.text(20f, Palette.WHITE, true).apply {
                text = getString(R.string.app_name)
                maxLines = 1
            })
            // The weighted version label takes the spare width, pushing the language picker and
            // the status pill to the end of the row.
            addView(ui.text(13f, 0xC8FFFFFF.toInt()).apply {
                text = BuildConfig.VERSION_NAME
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
            }, ui.weight(8))
            // 换语言会重建 Activity。
            addView(languagePicker(), ui.wrap(0, 8))
            // The pill is added either here or below the row, never both, because a view can have
            // only one parent.
            if (!ui.compact) addView(statusPill, ui.wrap(0, 8))
        }
        bar.addView(row, ui.full())
        if (ui.compact) bar.addView(statusPill, ui.wrap(8))
        return bar
    }

    private fun languagePicker(): View {
        return ui.text(14f, Palette.WHITE, true).apply {
            // Shows the current language's display name followed by a dropdown arrow.
            text = I18n.name(I18n.current(this@MainActivity)) + " ▾"
            maxLines = 1
            background = ui.rounded(0x33FFFFFF, 999)
            setPadding(ui.dp(10), ui.dp(4), ui.dp(10), ui.dp(4))
            isClickable = true
            setOnClickListener {
                // The current language is read at click time, not captured when the view was
                // built.
                val current = I18n.current(this@MainActivity)
                AlertDialog.Builder(this@MainActivity)
                    .setSingleChoiceItems(
                        I18n.LANGS.map { it.second }.toTypedArray(),
                        I18n.LANGS.indexOfFirst { it.first == current }
                    ) { dialog, which ->
                        dialog.dismiss()
                        val next = I18n.LANGS[which].first
                        // Choosing the language already in use only closes the dialog. A different
                        // choice is saved, and recreate() rebuilds the Activity, whose
                        // attachBaseContext applies the new language.
                        if (next != current) {
                            settings.uiLang = next
                            recreate()
                        }
                    }
                    .show()
            }
        }
    }

    // ===== 卡片 =====

    private fun pairingCard(): LinearLayout {
        val card = ui.card()

        // Caption, code and hint are centred together in this box, which render() hides once the
        // device is trusted.
        codeBox = ui.vertical().apply { gravity = Gravity.CENTER_HORIZONTAL }
        codeCaption = ui.field(getString(R.string.common_pairing_code))
        headline = ui.text(if (ui.compact) 40f else 48f, Palette.PRIMARY, true).apply {
            letterSpacing = 0.06f
            gravity = Gravity.CENTER
        }
        subline = ui.hint().apply { gravity = Gravity.CENTER }
        codeBox.addView(codeCaption, ui.wrap())
        codeBox.addView(headline, ui.wrap(2))
        codeBox.addView(subline, ui.wrap(2))
        card.addView(codeBox, ui.full())

        // Starts hidden; render() shows it only when the service reports a trusted device with a
        // grouped SSN.
        pairedRow = ui.row().apply { visibility = View.GONE }
        pairedPill = ui.pill(getString(R.string.common_pairing_paired), Palette.SUCCESS, Palette.SUCCESS_SOFT)
        ssnView = ui.text(18f, Palette.INK, true)
        pairedRow.addView(pairedPill)
        pairedRow.addView(ssnView, ui.weight(10))
        card.addView(pairedRow, ui.full())

        card.addView(ui.divider(), ui.line(14))
        // render() writes two lines here: the service description and this device's info.
        statusView = ui.hint()
        card.addView(statusView, ui.full(6))
        return card
    }

    private fun printerCard(): LinearLayout {
        val card = ui.card()

        val top = ui.row()
        top.addView(ui.title(getString(R.string.common_printer_title)), ui.weight())
        // Holds the printer count text. renderPrinters() updates it every tick, even when the list
        // itself is not rebuilt.
        printersView = ui.hint()
        top.addView(printersView)
        card.addView(top)

        printersBox = ui.vertical()
        card.addView(printersBox, ui.full(10))

        // The printer list is re-read on each click, so permission is requested only for devices
        // attached and still unpermitted at that moment.
        card.addView(
            ui.button(getString(R.string.android_printer_request_permission)) {
                // 对还没有权限的 USB 打印机逐台申请。
                printers.list().filterNot { printers.hasPermission(it) }
                    .forEach { printers.requestPermission(it) }
            },
            ui.full(10)
        )

        card.addView(ui.divider(), ui.line(14))
        card.addView(ui.field(getString(R.string.common_network_title)), ui.full(8))
        val addr = ui.input("", getString(R.string.common_network_placeholder)).apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
            imeOptions = EditorInfo.IME_ACTION_DONE
        }
        // 地址解析不了时显示错误提示。
        val netError = ui.hint(getString(R.string.common_network_invalid)).apply {
            setTextColor(Palette.DANGER)
            visibility = View.GONE
        }
        // Trims the input and validates it with NetworkAddress.parse. An invalid address shows the
        // error and keeps the text. A valid one hides the error, saves the trimmed string, clears
        // the field and calls render() at once, so the new row appears without waiting for the
        // next tick.
        val add = {
            val a = addr.text.toString().trim()
            if (NetworkAddress.parse(a) == null) {
                netError.visibility = View.VISIBLE
            } else {
                netError.visibility = View.GONE
                settings.addNetwork(a)
                addr.setText("")
                render()
            }
        }
        // Any editor action, including Done, runs add(); returning true consumes the event.
        addr.setOnEditorActionListener { _, _, _ -> add(); true }
        val netRow = ui.row().apply {
            addView(addr, ui.weight())
            addView(ui.button(getString(R.string.common_network_add)) { add() }, ui.wrap(0, 10))
        }
        card.addView(netRow, ui.full(8))
        card.addView(netError, ui.full(4))

        card.addView(ui.divider(), ui.line(14))
        card.addView(ui.field(getString(R.string.common_paper_width)), ui.full(8))
        val widths = listOf("58 mm", "80 mm")
        card.addView(
            ui.segmented(widths, if (settings.paperMm == 58) 0 else 1) {
                settings.paperMm = if (it == 0) 58 else 80
            },
            ui.wrap(8)
        )
        card.addView(ui.hint(getString(R.string.common_paper_hint)), ui.full(6))
        return card
    }

    private fun voiceCard(): LinearLayout {
        val card = ui.card()
        card.addView(ui.title(getString(R.string.common_voice_title)))
        card.addView(
            ui.switch_(getString(R.string.common_voice_enable), settings.announce) {
                settings.announce = it
            },
            ui.full(6)
        )
        card.addView(ui.field(getString(R.string.common_voice_lang)), ui.full(6))
        // Codes are matched to labels by index. coerceAtLeast(0) makes an unrecognised stored code
        // select "both"; for example, a stored "vi" selects index 2.
        val langs = listOf("both", "zh", "vi")
        val labels = listOf(
            getString(R.string.common_voice_lang_both),
            getString(R.string.common_voice_lang_zh),
            getString(R.string.common_voice_lang_vi)
        )
        card.addView(
            ui.segmented(labels, langs.indexOf(settings.announceLang).coerceAtLeast(0)) {
                // Saves the choice and pushes it to Announcer immediately, so the try buttons
                // below use the new language.
                settings.announceLang = langs[it]
                Announcer.setLang(settings.announceLang)
            },
            ui.wrap(8)
        )
        card.addView(ui.hint(getString(R.string.common_voice_hint)), ui.full(6))
        // render() fills this view from Announcer.ttsState.
        ttsView = ui.hint()
        card.addView(ttsView, ui.full(10))
        card.addView(ui.buttons(
            ui.button(getString(R.string.common_voice_try_new_order)) {
                Announcer.play(Announcer.Kind.NEW_ORDER)
            },
            ui.button(getString(R.string.common_voice_try_failed)) {
                Announcer.play(Announcer.Kind.FAILED)
            }
        ), ui.full(10))
        card.addView(ui.button(getString(R.string.android_voice_settings)) {
            try {
                // Opens the system text-to-speech settings screen. If no activity handles this
                // action, startActivity throws, and the catch shows a toast instead.
                startActivity(Intent("com.android.settings.TTS_SETTINGS"))
            } catch (e: Exception) {
                toast(getString(R.string.android_voice_no_settings))
            }
        }, ui.full(10))
        return card
    }

    private fun serviceCard(): LinearLayout {
        val card = ui.card()
        card.addView(ui.title(getString(R.string.common_system_title)))
        card.addView(
            ui.switch_(getString(R.string.android_system_autostart), settings.autoStart) {
                settings.autoStart = it
            },
            ui.full(6)
        )
        card.addView(
            ui.buttons(
                ui.button(getString(R.string.android_service_restart), Ui.Style.PRIMARY) { restartService() },
                ui.button(getString(R.string.android_service_stop), Ui.Style.DANGER) { PrintService.stop(this) }
            ),
            ui.full(10)
        )
        return card
    }

    /**
     * Both toggling and building the body happen in this method. The body starts collapsed, and
     * its views are still created up front so that render() can fill vpView and vpPrinterView even
     * while they are hidden.
     */
    private fun advancedCard(): LinearLayout {
        val card = ui.card()
        // 高级设置默认折叠，点标题行展开/收起。
        val body = ui.vertical().apply { visibility = View.GONE }
        val toggle = ui.text(14f, Palette.PRIMARY, true).apply { text = getString(R.string.android_advanced_expand) }
        val head = ui.row().apply {
            addView(ui.title(getString(R.string.common_advanced_title)), ui.weight())
            addView(toggle)
            isClickable = true
            setOnClickListener {
                // Whether to open is derived from the body's current visibility, so the toggle
                // label and the body always flip together.
                val open = body.visibility == View.GONE
                body.visibility = if (open) View.VISIBLE else View.GONE
                toggle.text = getString(
                    if (open) R.string.android_advanced_collapse else R.string.android_advanced_expand
                )
            }
        }
        card.addView(head)
        card.addView(body, ui.full())

        // —— 虚拟打印：把打印组件做成网络打印机 ——
        body.addView(ui.text(16f, Palette.INK, true).apply {
            text = getString(R.string.common_vp_title)
        }, ui.full(14))
        body.addView(
            ui.hint(getString(R.string.common_vp_desc, "9100")),
            ui.full(4)
        )
        body.addView(
            ui.switch_(getString(R.string.common_vp_enable, "9100"), settings.vpEnabled) {
                settings.vpEnabled = it
                restartService()
            },
            ui.full(4)
        )
        body.addView(ui.field(getString(R.string.common_vp_output)), ui.full(6))
        // Text is set by render(): the chosen output printer's name or the "none" label, followed
        // by a dropdown arrow. A click opens chooseVpPrinter().
        vpPrinterView = ui.text(15f).apply {
            background = ui.rounded(Palette.CARD, 10, 0xFFCBD5E1.toInt())
            setPadding(ui.dp(12), ui.dp(10), ui.dp(12), ui.dp(10))
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            isClickable = true
            setOnClickListener { chooseVpPrinter() }
        }
        body.addView(vpPrinterView, ui.full(6))
        body.addView(ui.field(getString(R.string.common_vp_encoding)), ui.full(6))
        val encodings = RadioGroup(this).apply {
            orientation = LinearLayout.VERTICAL
            // VP_ENCODINGS pairs each stored value with a string resource. Each radio button gets
            // a generated id and carries its value in its tag. check() runs before the listener is
            // attached, so restoring the saved choice neither saves nor restarts.
            for ((value, label) in Settings.VP_ENCODINGS) {
                val button = RadioButton(this@MainActivity).apply {
                    id = View.generateViewId()
                    text = getString(label)
                    textSize = 15f
                    setTextColor(Palette.TEXT)
                    buttonTintList = ColorStateList.valueOf(Palette.PRIMARY)
                    tag = value
                }
                addView(button)
                if (value == settings.vpEncoding) check(button.id)
            }
            setOnCheckedChangeListener { group, checked ->
                settings.vpEncoding = group.findViewById<RadioButton>(checked)?.tag as? String ?: "utf8"
                if (settings.vpEnabled) restartService()
            }
        }
        body.addView(encodings, ui.full(2))
        vpView = ui.hint()
        body.addView(vpView, ui.full(4))

        body.addView(ui.divider(), ui.line(14))
        body.addView(ui.text(16f, Palette.INK, true).apply {
            text = getString(R.string.common_server_title)
        }, ui.full(8))
        val serverUrl = ui.input(settings.serverUrl, "wss://…/v1/devices/ws")
        body.addView(serverUrl, ui.full(8))
        body.addView(ui.buttons(
            ui.button(getString(R.string.common_server_save), Ui.Style.PRIMARY) {
                // A blank field saves the default server URL, although the field itself keeps its
                // blank text. The service is then restarted so it reconnects to the saved URL.
                settings.serverUrl = serverUrl.text.toString().ifBlank { "wss://print.vendor.example/v1/devices/ws" }
                restartService()
            },
            ui.button(getString(R.string.common_server_reset)) {
                // Reset writes the default into both the field and Settings before restarting, so
                // the two always match afterwards.
                serverUrl.setText("wss://print.vendor.example/v1/devices/ws")
                settings.serverUrl = "wss://print.vendor.example/v1/devices/ws"
                restartService()
            }
        ), ui.full(10))

        body.addView(ui.divider(), ui.line(14))
        body.addView(ui.button(getString(R.string.android_log_view)) {
            // Shows the tail of AppLog, or the empty placeholder text, as selectable text in a
            // scrollable dialog.
            val logView = TextView(this).apply {
                text = AppLog.tail(getString(R.string.android_log_empty))
                textSize = 12f
                setTextIsSelectable(true)
                setPadding(ui.dp(16), ui.dp(8), ui.dp(16), ui.dp(8))
            }
            AlertDialog.Builder(this)
                .setTitle(getString(R.string.android_log_title))
                .setView(ScrollView(this).apply { addView(logView) })
                .setPositiveButton(getString(R.string.android_dialog_close), null)
                .show()
        }, ui.full(8))
        return card
    }

    // ===== 联动 =====

    override fun onResume() {
        super.onResume()
        // Posting without delay renders at once on resume, then the Runnable keeps repeating every
        // second.
        handler.post(refresh)
    }

    override fun onPause() {
        handler.removeCallbacks(refresh)
        super.onPause()
    }

    /** 停掉服务，500ms 后重新启动，让新设置生效。 */
    private fun restartService() {
        // Stops the service now; the start is posted to the main handler 500 ms later.
        PrintService.stop(this)
        handler.postDelayed({ PrintService.start(this) }, 500)
    }

    private fun render() {
        // The status snapshot is read once, so every branch below works from the same state.
        val s = PrintService.lastStatus
        // 还没有状态快照时显示「未运行」，而不是「离线」。
        when (s?.connection) {
            "ONLINE" -> ui.setPill(statusPill, getString(R.string.common_status_online), Palette.SUCCESS, Palette.WHITE)
            "CONNECTING", "STARTING" -> ui.setPill(statusPill, getString(R.string.common_status_connecting), Palette.WARNING, Palette.WHITE)
            // A null snapshot means the service has not published status, so it is shown as not
            // running rather than offline.
            null -> ui.setPill(statusPill, getString(R.string.android_status_not_running), Palette.DANGER, Palette.WHITE)
            else -> ui.setPill(statusPill, getString(R.string.common_status_offline), Palette.DANGER, Palette.WHITE)
        }

        // All three conditions are required. A TRUSTED state with no grouped SSN is not treated as
        // paired and falls through to the later branches.
        val trusted = s != null && s.deviceState == "TRUSTED" && s.ssnGrouped != null

        // 已配对时隐藏码区，否则码和「已配对」会同时出现。
        codeBox.visibility = if (trusted) View.GONE else View.VISIBLE
        pairedRow.visibility = if (trusted) View.VISIBLE else View.GONE
        // Hidden first on every pass; only the pairing-code branch below turns it back on.
        codeCaption.visibility = View.GONE
        // Branch order matters: no snapshot, then trusted, then revoked, then a pending code, and
        // finally the connecting placeholder.
        when {
            s == null -> {
                headline.text = "—"
                headline.textSize = 40f
                headline.setTextColor(Palette.MUTED)
                // 服务没起来时码不会出现，得说明是没运行还是启动失败。
                subline.text = getString(
                    if (PrintService.lastError != null) R.string.android_pairing_start_failed
                    else R.string.android_pairing_not_running
                )
            }
            // Only the SSN text changes here; the headline keeps its last content because codeBox
            // is hidden in this state.
            trusted -> ssnView.text = "SSN " + s.ssnGrouped
            s.deviceState == "REVOKED" -> {
                headline.text = getString(R.string.common_pairing_revoked)
                headline.textSize = 30f
                headline.setTextColor(Palette.DANGER)
                subline.text = getString(R.string.common_pairing_revoked_hint)
            }
            s.pairingCode != null -> {
                codeCaption.visibility = View.VISIBLE
                headline.text = PrintService.formatCode(s.pairingCode!!)
                headline.textSize = 48f
                headline.setTextColor(Palette.PRIMARY)
                // pairingExpiresAt is in seconds and Date takes milliseconds, hence the
                // multiplication by 1000. The result is formatted as HH:mm in the device's default
                // time zone.
                val expires = s.pairingExpiresAt?.let {
                    SimpleDateFormat("HH:mm", Locale.getDefault())
                        .format(Date(it * 1000))
                }
                // The expiry line, on its own new line, is appended only when an expiry time was
                // reported.
                subline.text = getString(R.string.common_pairing_hint) +
                    if (expires == null) "" else "\n" + getString(R.string.common_pairing_expires, expires)
            }
            else -> {
                headline.text = "…"
                headline.textSize = 40f
                headline.setTextColor(Palette.MUTED)
                subline.text = getString(R.string.common_pairing_connecting)
            }
        }

        // The service description comes from PrintService.describe when a snapshot exists,
        // otherwise from the "not running" text. trimEnd drops any trailing whitespace.
        statusView.text = buildString {
            val service = s?.let { PrintService.describe(this@MainActivity, it) }
                ?: getString(R.string.android_state_not_running)
            append(getString(R.string.android_info_status, service)).append('\n')
            append(getString(R.string.common_device_this_machine, deviceInfo))
        }.trimEnd()

        val vp = PrintService.lastVpStatus
        // Checks run in priority order: disabled, then start error, then no status yet. Only after
        // that are the live parts built. The failed count is omitted when it is zero, null parts
        // are dropped, and the rest are joined with " · ".
        vpView.text = when {
            !settings.vpEnabled -> getString(R.string.common_vp_off)
            PrintService.lastVpError != null -> getString(R.string.common_vp_start_failed)
            vp == null -> getString(R.string.common_vp_starting)
            else -> listOfNotNull(
                if (vp.listening) getString(R.string.common_vp_listening, vp.port.toString())
                else getString(R.string.common_vp_stopped),
                getString(if (vp.fontsReady) R.string.common_vp_fonts_ready else R.string.common_vp_fonts_loading),
                getString(R.string.common_vp_jobs, vp.jobs.toString()),
                if (vp.failed > 0UL) getString(R.string.common_vp_failed, vp.failed.toString()) else null,
                vp.lastEncoding?.let {
                    // The last encoding is shown by its localised label when it matches a known
                    // VP_ENCODINGS value, otherwise as the raw value.
                    val label = Settings.VP_ENCODINGS.firstOrNull { enc -> enc.first == it }
                    getString(R.string.common_vp_last_encoding, if (label != null) getString(label.second) else it)
                }
            ).joinToString(" · ")
        }

        // Any state other than the three named ones, including a not-yet-initialised engine, shows
        // the initialising text.
        ttsView.text = when (Announcer.ttsState) {
            "READY" -> getString(R.string.android_voice_tts_ready)
            "MISSING" -> getString(R.string.android_voice_tts_missing)
            "UNAVAILABLE" -> getString(R.string.android_voice_tts_unavailable)
            else -> getString(R.string.android_voice_tts_init)
        }
        // An empty vpPrinter means no output is chosen. Otherwise the key is turned into a display
        // name through printerName().
        vpPrinterView.text = (settings.vpPrinter.takeIf { it.isNotEmpty() }
            ?.let { printerName(it) } ?: getString(R.string.common_vp_output_none)) + "  ▾"
        // Called on every tick; the fingerprint check inside keeps most ticks from rebuilding
        // views.
        renderPrinters()
    }

    /**
     * 按 key 找显示名：服务回报的名字 → 网络地址 → USB 产品名 → key 本身。
     */
    private fun printerName(key: String): String {
        // The first source that yields a value wins: the name reported by the service, then a
        // network address decoded from the key, then the attached USB device's product name, and
        // finally the key itself.
        PrintService.lastStatus?.printerNames?.get(key)?.let { return it }
        NetworkAddress.fromKey(key)?.let { return getString(R.string.common_printer_network_name, it) }
        printers.list().firstOrNull { it.key == key }?.let {
            // A matching USB device with no product name falls back to the key.
            return it.device.productName ?: key
        }
        return key
    }

    private fun chooseVpPrinter() {
        // 第一行是「不指定」。
        val keys = listOf("") + bridge.keys()
        // The empty key is shown with the "none" label; every other key is resolved through
        // printerName().
        val names = keys.map { if (it.isEmpty()) getString(R.string.common_vp_output_none) else printerName(it) }
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.common_vp_output))
            .setSingleChoiceItems(names.toTypedArray(), keys.indexOf(settings.vpPrinter).coerceAtLeast(0)) { dialog, which ->
                dialog.dismiss()
                // Only Settings changes and the screen is rendered again; the service is not
                // restarted here.
                settings.vpPrinter = keys[which]
                render()
            }
            .show()
    }

    /** 按 printerKey 查服务回报的标签参数。 */
    private fun labelOf(key: String, printerCount: Int): MpsLabel? =
        printerLabel(PrintService.lastStatus?.printerLabels.orEmpty(), key, printerCount.toUInt())

    private fun renderPrinters() {
        // found holds the USB printers attached now. gone holds those printers.gone reports as no
        // longer present in found.
        val found = printers.list()
        val gone = printers.gone(found)
        val nets = settings.networkPrinters
        // Network reachability is checked on every tick. Its list is index-aligned with nets and
        // is used by both the fingerprint and the rows.
        val online = nets.map { NetworkPrinters.online(it) }
        // The total counts attached USB and configured network printers only; unplugged ones are
        // excluded.
        val total = found.size + nets.size
        val names = PrintService.lastStatus?.printerNames.orEmpty()
        // 指纹只含会变的部分，相同就不重建列表。
        val sig = found.joinToString("|") {
            "${it.key}/${printers.hasPermission(it)}/${names[it.key]}/${labelOf(it.key, total)}/${printers.cachedDeviceId(it)}"
        } + "#" + gone.joinToString("|") { "${it.key}/${names[it.key]}/${labelOf(it.key, total)}" } +
            "#" + nets.mapIndexed { i, a ->
                "${NetworkAddress.key(a)}/${names[NetworkAddress.key(a)]}/${labelOf(NetworkAddress.key(a), total)}/${online[i]}"
            }.joinToString("|")
        // 标题数字每次都更新，列表只在指纹变化时重建。
        printersView.text =
            if (total == 0) "" else getString(R.string.common_printer_count, total.toString())
        // An unchanged fingerprint skips the rebuild, keeping existing views and their click
        // handlers.
        if (sig == printersShown) return
        printersShown = sig

        printersBox.removeAllViews()
        // The empty hint appears only when there are no attached, configured or unplugged printers
        // at all.
        if (total == 0 && gone.isEmpty()) {
            printersBox.addView(ui.hint(getString(R.string.android_printer_none)), ui.full(4))
            return
        }
        found.forEachIndexed { n, p ->
            val label = labelOf(p.key, total)
            // 没有产品名时按序号命名。
            val name = p.device.productName ?: getString(R.string.android_printer_name, (n + 1).toString())
            // Combines the cached device id, the vendor id narrowed to UShort and the display
            // name. A null result means no known model matched.
            val known = knownPrinterModel(printers.cachedDeviceId(p), p.device.vendorId.toUShort(), name)
            // When the service reports a name for the key, it becomes the title and the local name
            // moves into the subtitle.
            val upgraded = names[p.key]
            val sub = buildList {
                if (upgraded != null) add(name)
                // Brand and model are added only when the name does not already contain the model,
                // compared case-insensitively.
                if (known != null && !name.uppercase().contains(known.model.uppercase())) add("${known.brand} ${known.model}")
                // Ids are printed as four-digit uppercase hex, so vendor id 1155 appears as 0483.
                // The port is derived from the USB device name.
                add("%04X:%04X USB %s".format(p.device.vendorId, p.device.productId, PrinterKeys.port(p.device.deviceName)))
                p.serial?.let { add("SN $it") }
            }
            addPrinterRow(
                title = upgraded ?: name,
                sub = sub,
                isLabel = label != null || known?.kind == "LABEL",
                label = label,
                online = true,
                warn = if (printers.hasPermission(p)) null else getString(R.string.common_printer_state_no_permission),
                actions = testButton(p.key, label)
            )
        }
        // 已拔掉的 USB 打印机，显示为离线，不带测试按钮。
        gone.forEach { g ->
            val label = labelOf(g.key, total)
            // Unplugged printers without a saved name show their vendor and product ids instead.
            val name = g.name ?: "USB %04X:%04X".format(g.vendorId, g.productId)
            // The device is gone, so the cached device id is looked up by key rather than by
            // device.
            val known = knownPrinterModel(printers.cachedDeviceId(g.key), g.vendorId.toUShort(), name)
            val upgraded = names[g.key]
            val sub = buildList {
                if (upgraded != null) add(name)
                add("%04X:%04X USB %s".format(g.vendorId, g.productId, g.port))
                g.serial?.let { add("SN $it") }
            }
            addPrinterRow(
                title = upgraded ?: name,
                sub = sub,
                isLabel = label != null || known?.kind == "LABEL",
                label = label,
                online = false,
                warn = null,
                actions = View(this)
            )
        }
        nets.forEachIndexed { i, addr ->
            val k = NetworkAddress.key(addr)
            val label = labelOf(k, total)
            val name = getString(R.string.common_printer_network_name, addr)
            val upgraded = names[k]
            // The network name appears in the subtitle only when a reported name has replaced it
            // as the title.
            val sub = listOfNotNull(
                upgraded?.let { name },
                getString(R.string.android_printer_network_kind)
            )
            addPrinterRow(
                title = upgraded ?: name,
                sub = sub,
                isLabel = label != null,
                label = label,
                online = online[i],
                warn = null,
                actions = ui.vertical().apply {
                    addView(testButton(k, label), ui.full())
                    addView(ui.button(getString(R.string.common_printer_remove), Ui.Style.SMALL) {
                        // Removes the address from Settings and renders at once; the changed
                        // fingerprint then rebuilds the list.
                        settings.removeNetwork(addr)
                        render()
                    }.also { it.setTextColor(Palette.DANGER) }, ui.full(6))
                }
            )
        }
    }

    /**
     * Passing null for online adds neither an online nor an offline tag. Each row gets a top
     * margin of 0 if it is first in the box, otherwise 8 dp.
     */
    private fun addPrinterRow(
        title: String,
        sub: List<String>,
        isLabel: Boolean,
        label: MpsLabel?,
        online: Boolean?,
        warn: String?,
        actions: View
    ) {
        val row = ui.listRow()
        row.addView(
            if (isLabel) ui.badge(getString(R.string.common_printer_label), Palette.LABEL, Palette.LABEL_SOFT)
            else ui.badge(getString(R.string.common_printer_receipt), Palette.PRIMARY, Palette.PRIMARY_SOFT),
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, ui.dp(42))
        )
        val mid = ui.vertical()
        mid.addView(ui.text(16f, Palette.INK, true).apply {
            text = title
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
        })
        if (sub.isNotEmpty()) {
            mid.addView(ui.hint(sub.joinToString(" · ")).apply {
                maxLines = 2
                ellipsize = TextUtils.TruncateAt.END
            }, ui.full(2))
        }
        val tags = ui.tags()
        if (online == true) {
            tags.addView(ui.tag(getString(R.string.common_printer_state_online), Palette.SUCCESS, Palette.SUCCESS_SOFT), ui.wrap())
        } else if (online == false) {
            tags.addView(ui.tag(getString(R.string.common_printer_state_offline), Palette.MUTED, Palette.CONTROL), ui.wrap())
        }
        warn?.let { tags.addView(ui.tag(it, Palette.WARNING, Palette.WARNING_SOFT), ui.wrap()) }
        // For example, widthMm 40 and heightMm 30 produce a tag starting "40×30", followed by the
        // language and, when flip is set, the flipped text.
        if (label != null) {
            // 标签尺寸、语言，以及是否翻转。
            val orient = if (label.flip) " " + getString(R.string.common_printer_flipped) else ""
            tags.addView(
                ui.tag("${label.widthMm}×${label.heightMm} ${label.lang}$orient", Palette.LABEL, Palette.LABEL_SOFT).apply {
                    maxLines = 1
                },
                ui.wrap()
            )
        }
        // The tag row is attached only when at least one tag was added, so untagged rows get no
        // empty space.
        if (tags.childCount > 0) mid.addView(tags, ui.full(6))
        row.addView(mid, ui.weight(12))
        row.addView(actions, ui.wrap(0, 10))
        printersBox.addView(row, ui.full(if (printersBox.childCount == 0) 0 else 8))
    }

    private fun testButton(key: String, label: MpsLabel?): View {
        // 标签机打测试标签，小票机打测试页；点击时再按当前打印机数查一次标签参数。
        val text = getString(if (label != null) R.string.common_printer_test_label else R.string.common_printer_test_page)
        // The button text comes from the label known when the row was built. The label passed to
        // printing is looked up again at click time, using the bridge's key count as the printer
        // count.
        return ui.button(text, Ui.Style.SMALL) { printTestPage(key, labelOf(key, bridge.keys().size)) }
    }

    private fun printTestPage(key: String, label: MpsLabel?) {
        // Bytes are built on the main thread. If building throws MpsException, the failure is
        // logged, a toast is shown and no thread is started.
        val bytes = try {
            // Label printers get a test label from their label parameters. Otherwise a receipt
            // test page is built for the saved paper width (58 or 80, as UByte) and the saved cut
            // option.
            if (label != null) labelTestBytes(label)
            else testPageBytes(settings.paperMm.toUByte(), settings.cut)
        } catch (e: MpsException) {
            AppLog.w("生成测试页失败：${e.message}")
            toast(getString(R.string.android_test_build_failed))
            return
        }
        // 写打印机放到后台线程，结果回主线程提示。
        Thread {
            val msg = try {
                // The write runs off the main thread. A PrinterException is turned into a failure
                // message; success reports how many bytes were sent.
                bridge.write(key, bytes)
                getString(R.string.android_test_sent, bytes.size.toString())
            } catch (e: PrinterException) {
                AppLog.w("测试页打印失败：${e.message}")
                getString(R.string.common_test_failed)
            }
            // The message is posted back to the main thread for the toast.
            runOnUiThread { toast(msg) }
        }.start()
    }

    private fun toast(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
    }

    /** 本机：系统版本 · 厂商型号 · 序列号。 */
    private val deviceInfo: String by lazy {
        // Blank parts are dropped, and distinct removes an exact repeat, so identical manufacturer
        // and model strings appear only once.
        val model = listOf(Build.MANUFACTURER, Build.MODEL)
            .filter { !it.isNullOrBlank() }
            .distinct()
            .joinToString(" ")
        // A blank model becomes null; the null parts are filtered out and the rest are joined with
        // " · ".
        listOf(
            DeviceIds.osVersion(),
            model.ifBlank { null },
            DeviceIds.serial()?.let { "SN $it" }
        ).filterNotNull().joinToString(" · ")
    }

    companion object {
        /** 屏宽（dp）达到此值时分两栏排版。 */
        const val TWO_COLUMNS_DP = 840
    }
}
