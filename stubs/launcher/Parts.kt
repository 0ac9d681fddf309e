/*
 * Stand-ins for the device's own parts that Robolectric lacks (part of the start command's
 * launcher, see Main.kt). They replace a real USB receipt printer, the system's USB permission
 * dialog, the text-to-speech engine's answer and the loudspeaker:
 * - UsbPrinterStandIn plugs in a printer-class USB device with a bulk OUT endpoint, and unplugs it;
 *   what the app sends it (UsbPrinterConnection) is appended to a file, and it answers GET_DEVICE_ID.
 * - UsbHost grants USB permission when the app asks for it, as a user tapping "OK" would.
 * - Sound makes text-to-speech start with Chinese and Vietnamese available, and prints which
 *   clip each media player plays.
 */
package com.fenrilia.mps.launcher

import android.app.PendingIntent
import android.content.Context
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.speech.tts.TextToSpeech
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowUsbDeviceConnection
import org.robolectric.shadows.ShadowUsbManager
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.util.Locale

/** The USB receipt printer; its received bytes are appended to [file]. */
internal class UsbPrinterStandIn(private val file: File) {
    private var device: UsbDevice? = null

    fun attach(context: Context) {
        received = file
        val out = UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)
        val iface = UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2)
        iface.setEndpoints(arrayOf(out))
        val config = UsbConfiguration(1, "default", 0xC0, 50)
        config.setInterfaces(arrayOf(iface))
        val device = UsbDevice.Builder(
            "/dev/bus/usb/001/002", 0x0483, 0x5743, UsbConstants.USB_CLASS_PRINTER, 1, 2,
            "Stand-in", "USB Receipt Printer", "1.00", arrayOf(config), SERIAL,
            false, false, false, false, false,
        ).build(object : IUsbSerialReader.Default() {
            override fun getSerial(packageName: String?) = SERIAL
        })
        shadowOf(context.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(device, false)
        this.device = device
        println("usb: attached ${device.productName}, its paper is ${file.absolutePath}")
    }

    /** Unplugs it as Android does: the device and the app's permission for it go. */
    fun detach(context: Context) {
        val device = device ?: return println("usb: no printer attached")
        this.device = null
        received = null
        shadowOf(context.getSystemService(UsbManager::class.java)).removeUsbDevice(device)
        println("usb: detached ${device.productName}")
    }

    companion object {
        const val SERIAL = "SI0001"
        /** The attached printer's paper. */
        @Volatile var received: File? = null
    }
}

/** A connection to the printer stand-in: bulk OUT goes to its file. */
@Implements(UsbDeviceConnection::class)
class UsbPrinterConnection : ShadowUsbDeviceConnection() {
    private var bytes = 0

    @Implementation
    override fun claimInterface(intf: UsbInterface?, force: Boolean): Boolean {
        bytes = 0
        return true
    }

    @Implementation
    override fun releaseInterface(intf: UsbInterface?): Boolean {
        if (bytes > 0) println("usb printer: received $bytes bytes")
        bytes = 0
        return true
    }

    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint?, buffer: ByteArray, offset: Int, length: Int, timeout: Int): Int {
        val file = UsbPrinterStandIn.received ?: return -1
        file.appendBytes(buffer.copyOfRange(offset, offset + length))
        bytes += length
        return length
    }

    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint?, buffer: ByteArray, length: Int, timeout: Int): Int =
        bulkTransfer(endpoint, buffer, 0, length, timeout)

    /** GET_DEVICE_ID: a two-byte big-endian length, then the IEEE 1284 id. */
    @Implementation
    override fun controlTransfer(
        requestType: Int, request: Int, value: Int, index: Int, buffer: ByteArray?, length: Int, timeout: Int,
    ): Int {
        if (requestType != 0xA1 || request != 0 || buffer == null) return -1
        val id = "MFG:Stand-in;MDL:USB Receipt Printer;CMD:ESC/POS;CLS:PRINTER;".toByteArray()
        val n = minOf(length, id.size + 2)
        (byteArrayOf(0, (id.size + 2).toByte()) + id).copyInto(buffer, 0, 0, n)
        return n
    }
}

/** Answers the app's USB permission request with "allow", as the system dialog's user would. */
@Implements(UsbManager::class)
class UsbHost : ShadowUsbManager() {
    @Implementation
    @Suppress("UNUSED_PARAMETER")
    protected fun requestPermission(device: UsbDevice, pi: PendingIntent) {
        grantPermission(device)
        println("usb: permission granted for ${device.productName}")
    }
}

/** The text-to-speech engine's answer and the loudspeaker. */
internal class Sound {
    private val players = mutableListOf<ShadowMediaPlayer>()
    private val playing = HashMap<ShadowMediaPlayer, DataSource?>()
    private var tts: TextToSpeech? = null

    fun install() {
        listOf(Locale("zh", "CN"), Locale("zh", "TW"), Locale("vi", "VN"), Locale("en", "US"))
            .forEach(ShadowTextToSpeech::addLanguageAvailability)
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(800, 0) }
        ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
    }

    /** The engine reports itself ready once; each clip that starts is printed. */
    fun step() {
        ShadowTextToSpeech.getLastTextToSpeechInstance()?.takeIf { it !== tts }?.let {
            tts = it
            shadowOf(it).onInitListener?.onInit(TextToSpeech.SUCCESS)
        }
        for (p in players) {
            if (p.state != ShadowMediaPlayer.State.STARTED) {
                playing.remove(p)
                continue
            }
            val source = p.dataSource
            if (playing.put(p, source) != source) println("played " + clip(p))
        }
    }

    /** A raw resource's name (zh_new_order), else the last part of the source. */
    private fun clip(p: ShadowMediaPlayer): String {
        val res = RuntimeEnvironment.getApplication().resources
        val name = p.sourceUri?.toString() ?: ReflectionHelpers.getField<String>(p.dataSource, "dataSource")
        val id = p.sourceResId.takeIf { it != 0 } ?: name.substringAfterLast('/').toIntOrNull()
        return id?.let { runCatching { res.getResourceEntryName(it) }.getOrNull() } ?: name.substringAfterLast('/')
    }
}
