/*
 * Stand-in for the Android device and its user, for the README's start command. It replaces the
 * phone the app would run on: Robolectric hosts the app, and this launcher does the host's part.
 * It launches MainActivity as the home screen would, creates and destroys PrintService when the
 * app starts or stops it, keeps the main looper running in real time, keeps the app's data folder
 * (files, shared preferences) from one start to the next in target/device-data, names the system
 * screens the app opens, and acts as the touch screen and display through commands on standard
 * input. The device's own parts that Robolectric lacks (a USB printer, the text-to-speech engine's
 * answer, audio output) are in Parts.kt.
 *
 *   tap TEXT [#N]   tap the (N-th) view or dialog item that shows TEXT
 *   type TEXT       type into the focused or first input field (type HINT=TEXT picks it by hint)
 *   done            press the input's IME "done" action
 *   attach          plug in the USB printer stand-in
 *   detach          unplug it
 *   wait SECONDS    let the app run
 *   quit
 */
@file:JvmName("Main")

package com.fenrilia.mps.launcher

import android.app.Notification
import android.app.NotificationManager
import android.app.QueuedWork
import android.content.Intent
import android.os.Looper
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import com.fenrilia.mps.agent.MainActivity
import com.fenrilia.mps.agent.PrintService
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess

private const val TABLET = "launcher.tablet"
private const val OUT = "launcher.out"

/** `Main [--tablet] [--out DIR]`: runs [Device] once; the sandbox reads the flags as properties. */
fun main(args: Array<String>) {
    val it = args.filter { it.isNotBlank() }.iterator()
    while (it.hasNext()) when (val a = it.next()) {
        "--tablet" -> System.setProperty(TABLET, "true")
        "--out" -> System.setProperty(OUT, it.next())
        else -> { System.err.println("unknown argument $a; use [--tablet] [--out DIR]"); exitProcess(2) }
    }
    val result = JUnitCore().run(Device::class.java)
    result.failures.forEach { System.err.println(it.trace) }
    // The engine's threads are not daemons; the device is switched off.
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

/** The sandbox: one "test" whose body is the whole interactive session. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], shadows = [UsbPrinterConnection::class, UsbHost::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
class Device {
    @Test
    fun session() = Session().run()
}

private class Session {
    private val out = File(System.getProperty(OUT, "target")).apply { mkdirs() }
    private val app = RuntimeEnvironment.getApplication()
    private val commands = LinkedBlockingQueue<String>()
    private val usb = UsbPrinterStandIn(File(out, "usb-printer.bin"))
    /** The app's data folder as the device keeps it between starts. */
    private val data = File(out, "device-data")
    private val sound = Sound()
    private lateinit var home: ActivityController<MainActivity>
    private val screen get() = Screen(home.get(), File(out, "screen.png"))
    private var service: ServiceController<PrintService>? = null
    private var startId = 0
    private var clock = System.currentTimeMillis()
    private var toasts = 0
    private var field: EditText? = null

    fun run() {
        if (data.isDirectory) data.copyRecursively(app.dataDir, overwrite = true)
        try {
            session()
        } finally {
            // Pending preference writes reach the disk, as when a phone's app goes to the background.
            QueuedWork.waitToFinish()
            data.deleteRecursively()
            app.dataDir.copyRecursively(data)
        }
    }

    private fun session() {
        val tablet = System.getProperty(TABLET) == "true"
        RuntimeEnvironment.setQualifiers(if (tablet) "w1280dp-h800dp-land-xhdpi" else "w411dp-h891dp-port-xhdpi")
        sound.install()
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClass(app, MainActivity::class.java)
        home = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
        Thread({
            generateSequence(::readlnOrNull).forEach { commands.put(it) }
            commands.put("quit")
        }, "stdin").apply { isDaemon = true }.start()
        println("commands: tap TEXT [#N] | type [HINT=]TEXT | done | attach | detach | wait SECONDS | quit")
        live(2000)
        report()
        while (true) {
            val line = commands.poll(50, TimeUnit.MILLISECONDS)?.trim()
            step()
            if (line.isNullOrEmpty()) continue
            val (verb, arg) = line.split(Regex("\\s+"), 2).let { it[0] to it.getOrElse(1) { "" } }
            // What the app throws here ends the session, as a crash ends the app on a phone.
            when (verb) {
                "quit" -> break
                "tap" -> tap(arg)
                "type" -> field = screen.type(arg)
                "done" -> (home.get().currentFocus as? EditText ?: field)?.onEditorAction(EditorInfo.IME_ACTION_DONE)
                    ?: println("no input field")
                "attach" -> usb.attach(app)
                "detach" -> usb.detach(app)
                "wait" -> live(((arg.toDoubleOrNull() ?: 1.0) * 1000).toLong())
                else -> println("unknown command: $verb")
            }
            if (verb != "wait") live(1500)
            report()
        }
        service?.destroy()
        service = null
        home.pause().stop().destroy()
        live(500)
    }

    private fun tap(arg: String) {
        // "tap Test page #2" taps the second view that shows "Test page".
        val m = Regex("(.*?)\\s+#(\\d+)").matchEntire(arg)
        val text = m?.groupValues?.get(1) ?: arg
        if (!screen.tap(text, m?.groupValues?.get(2)?.toIntOrNull() ?: 1)) println("nothing shows \"$text\"")
    }

    /** Runs the device for [ms] of real time. */
    private fun live(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            Thread.sleep(50)
            step()
        }
    }

    /** One tick: the main looper catches up with real time, then the system answers the app. */
    private fun step() {
        val now = System.currentTimeMillis()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clock))
        clock = now
        services()
        sound.step()
        // An activity not the app's own is a system screen; the phone would show it.
        generateSequence { shadowOf(app).nextStartedActivity }.filter { it.component?.packageName != app.packageName }
            .forEach { println("system screen: ${it.action}") }
    }

    /** Android's part in startForegroundService / stopService: one PrintService at a time. */
    private fun services() {
        val shadow = shadowOf(app)
        while (true) {
            val stopped = shadow.nextStoppedService ?: break
            if (stopped.component?.className != PrintService::class.java.name) continue
            service?.destroy()
            service = null
        }
        while (true) {
            val started = shadow.nextStartedService ?: break
            if (started.component?.className != PrintService::class.java.name) continue
            // A repeated start reaches the running instance's onStartCommand.
            val s = service ?: Robolectric.buildService(PrintService::class.java, started).create()
            service = s
            s.startCommand(0, ++startId)
        }
    }

    /** What the display shows now, the latest toast, the notification, and the picture. */
    private fun report() {
        val s = screen
        println("---- screen ----")
        s.texts().forEach { println("  $it") }
        if (ShadowToast.shownToastCount() != toasts) {
            toasts = ShadowToast.shownToastCount()
            println("toast: ${ShadowToast.getTextOfLatestToast()}")
        }
        val nm = app.getSystemService(NotificationManager::class.java)
        val notes = shadowOf(nm).allNotifications
        if (notes.isEmpty()) println("notification: none")
        notes.forEach { println("notification: " + it.extras.getCharSequence(Notification.EXTRA_TEXT)) }
        println("picture: " + s.save().absolutePath)
        println("> ")
    }
}
