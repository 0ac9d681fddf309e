/*
 * Runs the print agent and, when settings enable it, a virtual printer inside a foreground
 * service, and gives both the same PrinterBridge for output. onCreate sets up logging,
 * announcements and the notification channel, then promotes the service at once. onStartCommand
 * starts whichever engine is not yet running, so repeated start requests change nothing and a
 * failed start is retried on the next one. After the agent starts, a main-thread runnable polls
 * both engines every two seconds. It copies their snapshots into volatile companion fields that
 * other code in the process can read, logs new errors, refreshes the notification and passes print
 * events to the announcer. onDestroy stops the polling and shuts the engines down on a worker
 * thread.
 */
package com.fenrilia.mps.agent

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log

import com.fenrilia.mps.core.MpsAgent
import com.fenrilia.mps.core.MpsConfig
import com.fenrilia.mps.core.MpsDeviceInfo
import com.fenrilia.mps.core.MpsException
import com.fenrilia.mps.core.MpsStatus
import com.fenrilia.mps.core.MpsVirtualPrinter
import com.fenrilia.mps.core.MpsVirtualPrinterConfig
import com.fenrilia.mps.core.MpsVirtualPrinterStatus

/**
 * Foreground service hosting the print agent and the optional virtual printer,
 * with a plain-text status notification.
 */
class PrintService : Service() {

    /**
     * Null until a start succeeds. onStartCommand uses the null to decide whether to start, and
     * onDestroy clears it before stopping the old instance.
     */
    private var agent: MpsAgent? = null
    private var vp: MpsVirtualPrinter? = null
    private lateinit var settings: Settings
    /**
     * Lazy, so the bridge and the UsbPrinters handle behind it are built only when an engine first
     * starts. The agent and the virtual printer share this one instance, and so share its
     * per-printer last-attempt records.
     */
    private val bridge: PrinterBridge by lazy {
        PrinterBridge(usbPrinters(this), Settings(this))
    }
    /**
     * Main-looper handler, so the tick runnable and its two-second reposts run on the UI thread,
     * where startAgent and onDestroy also touch these fields.
     */
    private val handler = Handler(Looper.getMainLooper())

    override fun attachBaseContext(base: Context) {
        // The base context is wrapped through I18n.wrap before anything else runs, so the
        // getString calls for the notification and status text resolve through the wrapped
        // context.
        super.attachBaseContext(I18n.wrap(base))
    }

    override fun onCreate() {
        super.onCreate()
        settings = Settings(this)
        AppLog.init(this)
        Announcer.init(this)
        Announcer.setLang(settings.announceLang)
        // The channel must exist before startForeground posts to it. Creating a channel that
        // already exists has no effect, so this may run on every create.
        getSystemService(NotificationManager::class.java)!!.createNotificationChannel(
            NotificationChannel(CHANNEL, getString(R.string.android_service_channel), NotificationManager.IMPORTANCE_LOW))

        // Promote immediately; the status text is filled in by the poll loop.
        startForeground(NOTIFICATION_ID, notification(getString(R.string.android_service_starting)))
    }

    /**
     * Called for every start request. START_STICKY asks the system to recreate the service after
     * it is killed; that runs onCreate again and then this method with a null intent, which the
     * method ignores.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (agent == null) startAgent()
        // The virtual printer starts only while settings enable it. Turning the setting off does
        // not stop one that is already running.
        if (vp == null && settings.vpEnabled) startVirtualPrinter()
        return START_STICKY
    }

    /**
     * On success the poll loop starts. On MpsException the message goes to lastError and the log,
     * the notification switches to the start-failed text, and agent stays null, so the next
     * onStartCommand tries again.
     */
    private fun startAgent() {
        val s = Settings(this)
        try {
            agent = MpsAgent.start(
                MpsConfig(
                    s.serverUrl,
                    Settings.dataDir(this),
                    BuildConfig.VERSION_NAME,
                    s.cut,
                    false,
                    deviceInfo(),
                ),
                bridge,
            )
            lastError = null
            // Only the first successful start posts tick, because agent is then non-null and
            // startAgent is not called again while this service instance lives.
            handler.post(tick)
        } catch (e: MpsException) {
            Log.e(TAG, "start failed", e)
            AppLog.w("启动失败：" + e.message)
            lastError = e.message
            notify(getString(R.string.android_service_start_failed))
        }
    }

    /** Start the on-device virtual printer on port 9100. */
    private fun startVirtualPrinter() {
        // Settings are read fresh for paper width and encoding. paperMm is narrowed with toUByte,
        // so it passes through unchanged only within 0..255.
        val s = Settings(this)
        try {
            vp = MpsVirtualPrinter.start(
                MpsVirtualPrinterConfig(
                    port = 9100u, paperMm = s.paperMm.toUByte(), encoding = s.vpEncoding,
                    dataDir = Settings.dataDir(this), serverUrl = s.serverUrl,
                ),
                bridge,
            )
            // A failure leaves vp null and stores the message in lastVpError. Unlike an agent
            // failure, it does not change the notification.
            lastVpError = null
        } catch (e: MpsException) {
            Log.e(TAG, "virtual printer failed", e)
            AppLog.w("虚拟打印机启动失败：" + e.message)
            lastVpError = e.message
        }
    }

    /**
     * Builds the device description sent with the agent config from Build fields, the secure
     * ANDROID_ID setting and DeviceIds helpers.
     */
    private fun deviceInfo() = MpsDeviceInfo(
        manufacturer = Build.MANUFACTURER,
        model = Build.MODEL,
        hardware = Build.HARDWARE,
        androidSdk = Build.VERSION.SDK_INT.toUInt(),
        serial = DeviceIds.serial(),
        androidId = android.provider.Settings.Secure.getString(contentResolver, android.provider.Settings.Secure.ANDROID_ID),
        osVersion = DeviceIds.osVersion(),
        chipset = DeviceIds.chipset(),
        mac = DeviceIds.mac(),
    )

    /**
     * The handler callback is removed first, which ends the poll loop. The engines are then copied
     * to locals and the fields nulled, so nothing else in the service sees them, and the shared
     * snapshots are cleared so readers stop showing stale status.
     */
    override fun onDestroy() {
        handler.removeCallbacks(tick)
        val a = agent
        val v = vp
        agent = null
        vp = null
        lastStatus = null
        lastVpStatus = null
        // Stop and close off the main thread.
        if (a != null || v != null) Thread {
            // Each engine is stopped before it is closed, and the agent is handled before the
            // virtual printer.
            a?.stop(); a?.close()
            v?.stop(); v?.close()
        }.start()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    // --- status reporting: in-process reads of the engine snapshot -------------------------------

    private val tick = object : Runnable {
        // Once posted, this runs on the main looper every two seconds. Because it reposts itself
        // at the end, the loop keeps going even while agent is null.
        override fun run() {
            agent?.let {
                val s = it.status()
                lastStatus = s
                // An error is logged only when it differs from the last one seen. Storing null
                // when the error clears means a later repeat is logged again: "timeout",
                // "timeout", null, "timeout" writes two log lines.
                if (s.lastError != null && s.lastError != lastAgentErrorLogged) {
                    AppLog.w("连接：" + s.lastError)
                }
                lastAgentErrorLogged = s.lastError
                notify(describe(this@PrintService, s))
                // Announce the snapshot's print events.
                Announcer.onEvents(s.events, settings.announce)
            }
            // The virtual printer is polled separately from the agent, and a null vp also sets
            // lastVpStatus to null.
            val vs = vp?.status()
            lastVpStatus = vs
            vs?.let { x ->
                if (x.lastError != null && x.lastError != lastVpErrorLogged) {
                    AppLog.w("虚拟打印机：" + x.lastError)
                }
                lastVpErrorLogged = x.lastError
            }
            handler.postDelayed(this, 2_000)
        }
    }
    /**
     * Error text already written to AppLog for each engine, kept only to skip duplicate log lines.
     */
    private var lastAgentErrorLogged: String? = null
    private var lastVpErrorLogged: String? = null

    /**
     * Builds the single ongoing notification. Tapping it opens MainActivity through an immutable
     * PendingIntent, and request code 0 makes every call reuse the same PendingIntent.
     */
    private fun notification(text: String): Notification {
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE,
        )
        return Notification.Builder(this, CHANNEL)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(text)
            .setSmallIcon(R.drawable.ic_stat_print)
            .setContentIntent(open)
            .setOngoing(true)
            .build()
    }

    /**
     * Posting under NOTIFICATION_ID replaces the foreground notification in place rather than
     * adding another one.
     */
    private fun notify(text: String) {
        getSystemService(NotificationManager::class.java)!!.notify(NOTIFICATION_ID, notification(text))
    }

    companion object {
        private const val TAG = "MpsPrintService"
        private const val CHANNEL = "mps"
        private const val NOTIFICATION_ID = 1

        /** Latest engine snapshot. */
        @Volatile var lastStatus: MpsStatus? = null
        /**
         * Message from the last failed agent start, or null after a successful one. Like the other
         * fields here it is volatile, so reads from other threads see the latest write.
         */
        @Volatile var lastError: String? = null
        /** Latest virtual-printer snapshot. */
        @Volatile var lastVpStatus: MpsVirtualPrinterStatus? = null
        /**
         * Holds the same for the virtual printer start.
         */
        @Volatile var lastVpError: String? = null

        /** Status as a short line for the notification. */
        fun describe(context: Context, s: MpsStatus): String {
            // An unknown connection value is shown as it is, while an unknown or missing device
            // state becomes a dash. Both go into the summary string together with the printed and
            // failed counts.
            val conn = when (s.connection) {
                "ONLINE" -> context.getString(R.string.android_state_online)
                "OFFLINE" -> context.getString(R.string.android_state_offline)
                "CONNECTING", "STARTING" -> context.getString(R.string.android_state_connecting)
                else -> s.connection
            }
            val state = when (s.deviceState) {
                "TRUSTED" -> context.getString(R.string.android_state_trusted)
                "PENDING_PAIRING" -> context.getString(R.string.android_state_pending)
                "REVOKED" -> context.getString(R.string.android_state_revoked)
                else -> "—"
            }
            return context.getString(
                R.string.android_state_summary,
                conn,
                state,
                s.printed.toString(),
                s.failed.toString(),
            )
        }

        /** Format an 8-char code as `XXXX XXXX` for readability. */
        fun formatCode(code: String): String =
            if (code.length == 8) code.substring(0, 4) + " " + code.substring(4) else code

        /**
         * startForegroundService requires the service to call startForeground soon after it
         * starts, and onCreate does that first thing.
         */
        fun start(context: Context) {
            context.startForegroundService(Intent(context, PrintService::class.java))
        }

        /**
         * stopService ends the service no matter how many start requests it received, which leads
         * to onDestroy.
         */
        fun stop(context: Context) {
            context.stopService(Intent(context, PrintService::class.java))
        }
    }
}
