/*
 * Drives the engine through its Kotlin binding the way the app does, checking the ESC/POS, TSPL
 * and ZPL bytes it builds and its printer lookups, then running the virtual network printer and
 * the journaled local print queue against FakePrinter. Jobs reach FakePrinter on engine threads,
 * so the test thread polls with until() rather than expecting results on return. Each engine
 * object is started, stopped and closed in that order.
 */
package com.fenrilia.mps.core

import com.fenrilia.mps.printer.UsbPrinters
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList

/** The engine stand-in (stubs/mps_agent) through the Kotlin binding, as the app calls it. */
class EngineTest {
    @get:Rule val tmp = TemporaryFolder()

    /** Records each write; fails the next one with [failWith] when set. */
    private class FakePrinter : UsbPrinter {
        // Appended from the engine's thread while the test thread reads it, hence the concurrent
        // list.
        val writes = CopyOnWriteArrayList<Triple<String, String?, ByteArray>>()
        @Volatile var failWith: PrinterException? = null
        override fun listPrinters() = listOf(
            MpsLocalPrinter("usb:1", "P1", 0x04b8u, 1u, null, null, true, true, null, true, null, null, null, null)
        )
        override fun writeJob(target: String, printer: String?, data: ByteArray) {
            // Cleared before throwing, so exactly one write fails and the next job prints
            // normally.
            failWith?.let { failWith = null; throw it }
            writes.add(Triple(target, printer, data))
        }
    }

    /**
     * ISO-8859-1 maps each byte to exactly one char, so control codes and 0xFF bytes compare byte
     * for byte.
     */
    private fun text(b: ByteArray) = String(b, Charsets.ISO_8859_1)
    /**
     * Polls every 20 ms and fails with "timed out waiting for what" after 5 s.
     */
    private fun until(what: String, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!ok()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    @Test fun chunkIsTheUsbWriteChunk() = assertEquals(UsbPrinters.DEFAULT_CHUNK, maxUsbChunk())

    /**
     * Paper width sets the rule length (58 mm gives 32 dashes, 80 mm gives 48), and the cut mode
     * picks the tail: Full feeds with ESC d 4 then GS V 0; FeedPartial(30) ends GS V 'B' 0x1E;
     * FeedFull(5) ends GS V 'A' 5. An unsupported width such as 57 raises a Config error naming
     * it.
     */
    @Test fun testPageFitsPaperAndEndsWithItsCut() {
        val p58 = text(testPageBytes(58u, CutMode.Full))
        assertTrue(p58.startsWith("\u001b@"))
        assertTrue(p58.contains("\n" + "-".repeat(32) + "\n"))
        assertTrue(p58.endsWith("\u001bd\u0004\u001dV\u0000"))
        val p80 = text(testPageBytes(80u, CutMode.FeedPartial(30u)))
        assertTrue(p80.contains("\n" + "-".repeat(48) + "\n"))
        assertTrue(p80.endsWith("\u001dVB\u001e"))
        assertTrue(text(testPageBytes(80u, CutMode.FeedFull(5u))).endsWith("\u001dVA\u0005"))
        val e = runCatching { testPageBytes(57u, CutMode.Partial) }.exceptionOrNull()
        assertTrue(e is MpsException.Config && e.msg.contains("57"))
    }

    @Test fun testLabelSpeaksTheLabelsLanguage() {
        val tspl = text(labelTestBytes(MpsLabel(40u, 30u, 2u, "TSPL", true)))
        assertTrue(tspl.startsWith("SIZE 40 mm,30 mm\r\nGAP 2 mm,0 mm\r\nDIRECTION 1\r\nCLS\r\n"))
        assertTrue(tspl.endsWith("PRINT 1\r\n"))
        val zpl = text(labelTestBytes(MpsLabel(50u, 25u, 0u, "ZPL", false)))
        // ZPL sizes are in dots at 8 per mm: 50 mm gives ^PW400 and 25 mm gives ^LL200.
        assertTrue(zpl.startsWith("^XA\n^PW400\n^LL200\n^MNN\n^PON\n"))
        assertTrue(zpl.endsWith("^XZ\n"))
        // The language name is matched case-insensitively, and the last flag set gives ^POI
        // instead of ^PON.
        assertTrue(text(labelTestBytes(MpsLabel(50u, 25u, 2u, "zpl", true))).contains("^POI\n"))
        // An unknown language and a zero height are both rejected as Config errors.
        for (bad in listOf(MpsLabel(40u, 30u, 2u, "PCL", false), MpsLabel(40u, 0u, 2u, "TSPL", false))) {
            assertTrue(runCatching { labelTestBytes(bad) }.exceptionOrNull() is MpsException.Config)
        }
    }

    /**
     * An IEEE 1284 device id wins, in short (MFG/MDL/CMD) or long (MANUFACTURER/MODEL/COMMAND SET)
     * keys; its command set decides LABEL or RECEIPT. Without one, the vendor id and product name
     * are used, and an unknown vendor with a generic name gives null.
     */
    @Test fun knownModelFromDeviceIdElseVendorAndName() {
        assertEquals(
            MpsKnownModel("Acme", "LP-42", "LABEL"),
            knownPrinterModel("MFG:Acme;CMD:TSPL,ZPL;MDL:LP-42;", 0x1234u, "x")
        )
        assertEquals(
            MpsKnownModel("Acme", "R80", "RECEIPT"),
            knownPrinterModel("MANUFACTURER:Acme;COMMAND SET:ESC/POS;MODEL:R80", null, null)
        )
        assertEquals(MpsKnownModel("Zebra", "GK420d", "LABEL"), knownPrinterModel(null, 0x0a5fu, "Zebra GK420d"))
        assertEquals("Epson", knownPrinterModel(null, null, "EPSON TM-T20")?.brand)
        assertNull(knownPrinterModel(null, 0x1234u, "Printer"))
        assertNull(knownPrinterModel(null, null, null))
    }

    @Test fun labelForKeyOrTheLoneReportedOne() {
        val l = MpsLabel(40u, 30u, 2u, "TSPL", false)
        val m = MpsLabel(60u, 40u, 3u, "ZPL", true)
        // An exact key match is returned first.
        assertEquals(m, printerLabel(mapOf("usb:1" to l, "usb:2" to m), "usb:2", 2u))
        // With no match, a lone label is used only when the third argument is 1; with 2, or with
        // two labels, the result is null.
        assertEquals(l, printerLabel(mapOf("srv-7" to l), "usb:9", 1u))
        assertNull(printerLabel(mapOf("srv-7" to l), "usb:9", 2u))
        assertNull(printerLabel(mapOf("a" to l, "b" to m), "usb:9", 1u))
        assertNull(printerLabel(emptyMap(), "usb:9", 1u))
    }

    @Test fun virtualPrinterPassesEachConnectionAsOneJob() {
        // Binds an ephemeral port and frees it, so the printer can take a port that was free just
        // now.
        val port = ServerSocket(0).use { it.localPort }
        val printer = FakePrinter()
        val vp = MpsVirtualPrinter.start(MpsVirtualPrinterConfig(port.toUShort(), 58u, "auto", tmp.root.path, ""), printer)
        try {
            assertEquals(MpsVirtualPrinterStatus(true, port.toUShort(), true, 0u, 0u, null, null), vp.status())
            val e = runCatching {
                // A second listener on the same port fails to start.
                MpsVirtualPrinter.start(MpsVirtualPrinterConfig(port.toUShort(), 58u, "auto", tmp.root.path, ""), printer)
            }.exceptionOrNull()
            assertTrue(e is MpsException.Start)
            val job = "\u001b@你好\n".toByteArray()
            // Closing the socket ends the connection, and its bytes become one job for target
            // "local" with no printer key.
            Socket("127.0.0.1", port).use { it.getOutputStream().write(job) }
            until("job") { vp.status().jobs == 1UL }
            assertEquals("local", printer.writes[0].first)
            assertNull(printer.writes[0].second)
            assertArrayEquals(job, printer.writes[0].third)
            assertEquals("utf8", vp.status().lastEncoding)
            printer.failWith = PrinterException.PaperOut("no paper")
            Socket("127.0.0.1", port).use { it.getOutputStream().write(byteArrayOf(0xc4.toByte(), 0xe3.toByte())) }
            until("failure") { vp.status().failed == 1UL }
            // UTF-8 text is reported as utf8; these two bytes, not valid UTF-8, are reported as
            // gbk.
            assertEquals("gbk", vp.status().lastEncoding)
            // lastError joins the error code and message as "CODE: message".
            assertEquals("PRINTER_PAPER_OUT: no paper", vp.status().lastError)
            vp.stop()
            assertFalse(vp.status().listening)
            // The port may close after stop() returns, so it is polled until it can be bound
            // again.
            until("port closed") { runCatching { ServerSocket(port).close() }.isSuccess }
        } finally {
            vp.close()
        }
    }

    @Test fun localPrintJournalsPrintsAndRemembersKeys() {
        val dir = tmp.newFolder().path
        val printer = FakePrinter()
        val config = MpsLocalConfig(dir, CutMode.Partial, 30u, null)
        // Width 16 dots is 2 bytes per row and height is 2 rows, so valid data is 4 bytes; rows =
        // 3 gives 3 bytes, which submit rejects as Invalid.
        fun bitmap(key: String, rows: Int = 4) =
            MpsLocalJob(key, "usb:1", null, 58u, 2u, MpsLocalContent.Bitmap(16u, 2u, ByteArray(rows) { -1 }), null)
        val local = MpsLocalPrint.start(config, printer)
        try {
            assertEquals(MpsSubmit.Accepted, local.submit(bitmap("k1")))
            until("k1 done") { local.outcome("k1")?.state == "DONE" }
            // The job asks for 2 copies, and FakePrinter records 2 writes.
            assertEquals(2, printer.writes.size)
            val (target, key, bytes) = printer.writes[0]
            assertEquals("local" to "usb:1", target to key)
            // ESC @ resets, then GS v 0 with mode 0, width 2 bytes (xL=2, xH=0), height 2 rows
            // (yL=2, yH=0), then the 4 data bytes.
            assertTrue(text(bytes).startsWith("\u001b@\u001dv0\u0000\u0002\u0000\u0002\u0000\u00ff\u00ff\u00ff\u00ff"))
            assertTrue(text(bytes).endsWith("\u001dV\u0001"))
            val dup = local.submit(bitmap("k1"))
            assertEquals("DONE", (dup as MpsSubmit.Duplicate).state.state)
            assertTrue(runCatching { local.submit(bitmap("k2", rows = 3)) }.exceptionOrNull() is MpsSubmitException.Invalid)

            printer.failWith = PrinterException.CoverOpen("lid")
            val label = MpsTraceLabel("Lot A", null, "C-9", null, listOf(MpsLabelField("Qty", "3")),
                MpsMachineCode("A1B2", MpsSymbology.QR, true), 1u)
            // An empty printer key reaches writeJob as null, checked at the last write.
            local.submit(MpsLocalJob("k3", "", MpsLabel(40u, 30u, 2u, "TSPL", false), null, 1u, MpsLocalContent.TraceLabel(label), null))
            until("k3 failed") { local.outcome("k3")?.state == "FAILED" }
            assertEquals("PRINTER_COVER_OPEN", local.outcome("k3")?.errorCode)
            local.submit(MpsLocalJob("k4", "", MpsLabel(40u, 30u, 2u, "TSPL", false), null, 1u, MpsLocalContent.TraceLabel(label), null))
            until("k4 done") { local.outcome("k4")?.state == "DONE" }
            val tspl = text(printer.writes.last().third)
            assertTrue(tspl.contains("\"Qty: 3\"") && tspl.contains("QRCODE") && tspl.endsWith("PRINT 1\r\n"))
            assertNull(printer.writes.last().second)
            // expiresAt is in epoch seconds; a time 60 s past makes the job EXPIRED.
            local.submit(bitmap("k5").copy(expiresAt = System.currentTimeMillis() / 1000 - 60))
            until("k5 expired") { local.outcome("k5")?.state == "EXPIRED" }
            // recent lists the newest keys first.
            assertEquals(listOf("k5", "k4", "k3"), local.recent(3u).map { it.key })
            assertEquals("usb:1", local.printers().single().key)
            local.stop()
            // After stop(), submit throws Stopped instead of queueing.
            assertTrue(runCatching { local.submit(bitmap("k6")) }.exceptionOrNull() is MpsSubmitException.Stopped)
        } finally {
            local.close()
        }
        // A new engine on the same folder reads the journal back: k1 is still a duplicate, k3
        // keeps its error, and the rejected k2 and stopped k6 were never recorded.
        MpsLocalPrint.start(config, printer).use { again ->
            assertTrue(again.submit(bitmap("k1")) is MpsSubmit.Duplicate)
            assertEquals("PRINTER_COVER_OPEN", again.outcome("k3")?.errorCode)
            assertNull(again.outcome("k6"))
            assertEquals(listOf("k5", "k4", "k3", "k1"), again.recent(10u).map { it.key })
        }
    }
}
