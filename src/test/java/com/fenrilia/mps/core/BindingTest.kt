package com.fenrilia.mps.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A Kotlin UsbPrinter handed to the engine is called back from the engine's worker thread, and
 * what it throws there reaches the engine: a PrinterException as its variant (the engine records
 * the variant's error code and message), anything else as a failure the engine survives.
 */
class BindingTest {
    @get:Rule val tmp = TemporaryFolder()

    /** Fails each job whose printer key names an error code with that error; prints the rest. */
    private class Printer : UsbPrinter {
        val errors = mapOf<String, Throwable>(
            "USB_PERMISSION_DENIED" to PrinterException.PermissionDenied("no permission"),
            "USB_DEVICE_DISCONNECTED" to PrinterException.Disconnected("unplugged"),
            "USB_WRITE_FAILED" to PrinterException.WriteFailed("short write"),
            "PRINTER_PAPER_OUT" to PrinterException.PaperOut("no paper"),
            "PRINTER_COVER_OPEN" to PrinterException.CoverOpen("cover open"),
            "TARGET_NOT_FOUND" to PrinterException.TargetNotFound("no such target"),
            "crash" to IllegalStateException("jammed"),
        )
        val printed = CopyOnWriteArrayList<String?>()

        override fun listPrinters(): List<MpsLocalPrinter> = emptyList()

        override fun writeJob(target: String, printer: String?, data: ByteArray) {
            errors[printer]?.let { throw it }
            printed.add(printer)
        }
    }

    private val printer = Printer()

    /** Submits one bitmap job for [printerKey] and waits until the engine has finished it. */
    private fun MpsLocalPrint.print(key: String, printerKey: String): MpsLocalJobState {
        val job = MpsLocalJob(key, printerKey, null, null, 1u, MpsLocalContent.Bitmap(8u, 1u, byteArrayOf(-1)), null)
        assertEquals(MpsSubmit.Accepted, submit(job))
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            val state = outcome(key)!!
            if (state.state !in setOf("QUEUED", "PRINTING") || System.currentTimeMillis() > deadline) return state
            Thread.sleep(20)
        }
    }

    private fun withEngine(block: MpsLocalPrint.() -> Unit) {
        val local = MpsLocalPrint.start(MpsLocalConfig(tmp.newFolder().path, CutMode.Full, null, null), printer)
        try {
            local.block()
        } finally {
            local.stop()
            local.close()
        }
    }

    @Test
    fun printerExceptionReachesTheEngineAsItsVariant() = withEngine {
        // Each variant crosses as its own tag: the engine names it with PrinterBridge's code.
        printer.errors.keys.filter { it != "crash" }.forEachIndexed { i, code ->
            val state = print("job-$i", code)
            assertEquals(code, "FAILED", state.state)
            assertEquals(code, state.errorCode)
            assertEquals(printer.errors[code]!!.message, "msg=${state.errorMsg}")
        }
        assertTrue(printer.printed.isEmpty())
    }

    @Test
    fun otherThrowIsAFailureTheEngineSurvives() = withEngine {
        val state = print("crash-1", "crash")
        assertEquals("FAILED", state.state)
        assertTrue(state.errorMsg, state.errorMsg!!.contains("IllegalStateException: jammed"))
        // The engine keeps calling the same printer afterwards.
        assertEquals("DONE", print("ok-1", "front").state)
        assertEquals(listOf<String?>("front"), printer.printed.toList())
    }
}
