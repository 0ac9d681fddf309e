/*
 * Runs the agent end to end against server.py as a child process on loopback, sending commands to
 * the server's console on stdin and reading its stdout lines through a queue. setUp starts a
 * loopback ServerSocket that acts as the one network printer and keeps every non-empty connection
 * in printed. It also registers that socket in Settings and starts the server with a state file
 * path that does not yet exist. Each agent built by start is remembered so tearDown can stop and
 * close it before ending the server and the printer socket. Every wait, whether polling agent
 * status or taking console lines, gives up after 10 s.
 */
package com.fenrilia.mps.agent

import android.content.Context
import com.fenrilia.mps.core.CutMode
import com.fenrilia.mps.core.MpsAgent
import com.fenrilia.mps.core.MpsConfig
import com.fenrilia.mps.core.MpsDeviceInfo
import com.fenrilia.mps.core.MpsException
import com.fenrilia.mps.core.MpsLabel
import com.fenrilia.mps.core.MpsPrintEvent
import com.fenrilia.mps.core.MpsStatus
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The agent (MpsAgent in the engine stand-in) against the server stand-in stubs/server/server.py,
 * driven through its console, with the app's own PrinterBridge. The lone printer is a network
 * printer played by a ServerSocket on loopback.
 */
@RunWith(RobolectricTestRunner::class)
class AgentServerTest {

    @get:Rule val tmp = TemporaryFolder()

    private val app: Context = RuntimeEnvironment.getApplication()
    private val printer = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    /** Bytes of each connection to the printer that sent any (reachability probes send none). */
    private val printed = LinkedBlockingQueue<ByteArray>()
    /**
     * Holds the server's stdout lines in order. serverSays consumes lines as it searches, so any
     * line skipped while looking for one prefix is gone for later calls.
     */
    private val serverOut = LinkedBlockingQueue<String>()
    private lateinit var server: Process
    private lateinit var url: String
    private lateinit var state: File
    private lateinit var dataDir: File
    private val agents = mutableListOf<MpsAgent>()

    @Before
    fun setUp() {
        // The accept loop ends when tearDown closes the printer socket and accept throws. Each
        // connection is read to EOF on its own thread, so a job's bytes are queued only once the
        // agent closes that connection.
        thread(isDaemon = true) {
            while (true) {
                val s = try { printer.accept() } catch (e: IOException) { break }
                thread(isDaemon = true) { s.use { it.getInputStream().readBytes().let { b -> if (b.isNotEmpty()) printed.add(b) } } }
            }
        }
        Settings(app).addNetwork("127.0.0.1:${printer.localPort}")
        // newFile then delete leaves a unique path with no file behind it, so the first server
        // starts with no saved state and later writes its state there.
        state = tmp.newFile("state.json").apply { delete() }
        dataDir = tmp.newFolder("device")
        url = startServer(0)
    }

    @After
    fun tearDown() {
        // Agents go first, then the server. Closing the printer socket last ends the accept loop.
        agents.forEach { it.stop(); it.close() }
        server.destroy()
        printer.close()
    }

    /** Starts server.py on [port] (0: a free one) and gives its device URL. */
    private fun startServer(port: Int): String {
        // Cleared so that the first line taken below is this process's startup line and not a
        // leftover from an earlier server.
        serverOut.clear()
        // Every start gets the same --state path, so a restarted server reads what the previous
        // one saved.
        server = ProcessBuilder("python3", "stubs/server/server.py", "--host", "127.0.0.1", "--port", "$port",
            "--state", state.path).redirectErrorStream(true).start()
        val out = server.inputStream.bufferedReader()
        // The stream closes when tearDown ends the server.
        thread(isDaemon = true) { runCatching { out.forEachLine { serverOut.add(it) } } }
        // The server's first stdout line is taken as its startup line, and everything after
        // "listening on " in it is the device URL.
        val first = serverOut.poll(10, SECONDS) ?: throw AssertionError("server did not start")
        return first.substringAfter("listening on ")
    }

    private fun console(line: String) {
        // Flushing is needed because the process's stdin is buffered, and without it the server
        // would not see the command.
        server.outputStream.write("$line\n".toByteArray())
        server.outputStream.flush()
    }

    /** The next console line that starts with [prefix], waiting up to 10 s. */
    private fun serverSays(prefix: String): String {
        while (true) {
            // Lines without the prefix are dropped. The 10 s limit restarts with each line read,
            // not once per call.
            val line = serverOut.poll(10, SECONDS) ?: throw AssertionError("server never said $prefix")
            if (line.startsWith(prefix)) return line
        }
    }

    private fun start(serverUrl: String = url, insecure: Boolean = false): MpsAgent = MpsAgent.start(
        MpsConfig(serverUrl, dataDir.path, "0.4.0", CutMode.Full, insecure,
            MpsDeviceInfo("Robolectric", "test", null, 35u, null, null, null, null, null)),
        PrinterBridge(usbPrinters(app), Settings(app)),
    ).also { agents += it }

    /** Polls [agent]'s status until [ok] holds, for up to 10 s. */
    private fun await(agent: MpsAgent, what: String, ok: (MpsStatus) -> Boolean): MpsStatus {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            val s = agent.status()
            if (ok(s)) return s
            // The failure message carries the last status polled, to show how far the agent got.
            if (System.currentTimeMillis() > end) fail("$what: $s")
            Thread.sleep(100)
        }
    }

    private fun pair(agent: MpsAgent): MpsStatus {
        // Waits until a code is shown, then types it into the server console in formatCode's form,
        // as a user would, and waits for TRUSTED.
        val code = await(agent, "pairing code") { it.pairingCode != null }.pairingCode!!
        console("pair ${PrintService.formatCode(code)}")
        return await(agent, "trusted") { it.deviceState == "TRUSTED" }
    }

    @Test
    fun pairsOnlyWithTheShownCode_andStaysTrustedAcrossRestarts() {
        val agent = start()
        val pending = await(agent, "pairing code") { it.pairingCode != null }
        assertEquals("ONLINE", pending.connection)
        assertEquals("PENDING_PAIRING", pending.deviceState)
        assertEquals(8, pending.pairingCode!!.length)
        // The expiry is an epoch time in seconds, as MainActivity formats it.
        assertTrue(pending.pairingExpiresAt!! > System.currentTimeMillis() / 1000)

        // Picks an 8-letter code that is sure to differ from the one shown.
        val wrong = if (pending.pairingCode == "AAAAAAAA") "BBBBBBBB" else "AAAAAAAA"
        console("pair $wrong")
        assertEquals("no device shows that code", serverSays("no device"))
        assertEquals("PENDING_PAIRING", agent.status().deviceState)

        val trusted = pair(agent)
        val ssn = trusted.ssn!!
        assertNotNull(trusted.deviceId)
        assertNull(trusted.pairingCode)
        // The grouped form splits the ssn into fours with spaces, e.g. "ABCDEFGHIJ" becomes "ABCD
        // EFGH IJ".
        assertEquals(ssn.chunked(4).joinToString(" "), trusted.ssnGrouped)

        // Both sides restart: the agent from its data folder, the server from its state file.
        agent.stop()
        console("quit")
        // Waiting for the old process to exit keeps it from holding the port the new server binds.
        assertTrue(server.waitFor(10, SECONDS))
        startServer(url.substringAfterLast(':').substringBefore('/').toInt())
        val again = await(start(), "trusted again online") { it.connection == "ONLINE" && it.deviceState == "TRUSTED" }
        assertEquals(trusted.deviceId, again.deviceId)
        assertEquals(ssn, again.ssn)
        // The new server also sees the device as TRUSTED in its hello line, read back from the
        // state file.
        assertTrue(serverSays("hello ").contains("TRUSTED"))
    }

    @Test
    fun jobsPrintThroughTheBridge_andTheSnapshotArrivesWhole() {
        val agent = start()
        val key = "net:127.0.0.1:${printer.localPort}"
        // The agent reports the app's printer list when it connects.
        serverSays("  $key ")
        val id = pair(agent).deviceId!!
        // The name and label set here are checked later in the agent's printerNames and
        // printerLabels.
        console("name $key Kitchen")
        console("label $key 40 30 2 TSPL flip")
        val ticket = tmp.newFile("ticket.bin").apply { writeBytes("TABLE 7\n".toByteArray()) }

        console("job $id J-1 receipt kitchen --locale vi ${ticket.path}")
        // The lone network printer takes any target: the job's bytes, then the configured full cut.
        assertArrayEquals(ticket.readBytes() + byteArrayOf(0x1d, 0x56, 0), printed.poll(10, SECONDS))
        assertEquals("result $id job J-1: printed", serverSays("result "))

        // No USB printer has the key usb:none, so this job fails with USB_DEVICE_DISCONNECTED and
        // nothing reaches the socket.
        console("job $id J-2 label bar --printer usb:none ${ticket.path}")
        assertTrue(serverSays("result ").startsWith("result $id job J-2: failed USB_DEVICE_DISCONNECTED"))

        val s = await(agent, "both results") { it.printed == 1UL && it.failed == 1UL }
        // Sequence numbers are consecutive, and J-2, sent without --locale, carries zh-CN.
        assertEquals(
            listOf(
                MpsPrintEvent(s.events[0].seq, "J-1", "receipt", "kitchen", "vi", "PRINTED", null),
                MpsPrintEvent(s.events[0].seq + 1UL, "J-2", "label", "bar", "zh-CN", "FAILED", "USB_DEVICE_DISCONNECTED"),
            ),
            s.events,
        )
        assertEquals(mapOf(key to "Kitchen"), s.printerNames)
        assertEquals(mapOf(key to MpsLabel(40u, 30u, 2u, "TSPL", true)), s.printerLabels)
    }

    @Test
    fun refusesInsecureUrls_andRetriesAnUnknownHostOffline() {
        val e = assertThrows(MpsException.Config::class.java) {
            start(url.replace("wss://", "ws://"))
        }
        assertTrue(e.message, e.message!!.contains("allowInsecureWs"))

        // A host that cannot be reached does not make start throw. The agent reports OFFLINE, with
        // the host named in lastError.
        val agent = start("wss://print.vendor.example/v1/devices/ws")
        val s = await(agent, "offline") { it.connection == "OFFLINE" }
        assertTrue(s.lastError, s.lastError!!.contains("print.vendor.example"))
    }
}
