/*
 * Drives MainActivity under Robolectric through the texts it shows. Views are found by walking the
 * window's view tree, a tap clicks the first shown TextView with matching text, and the main
 * looper is advanced after each tap so posted work runs. Results are checked both on screen and in
 * what Settings has stored. Sound is observed by replacing ShadowMediaPlayer's media-info
 * provider, which records every data source a player loads, so tests compare clip resource URIs in
 * order.
 */
package com.fenrilia.mps.agent

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.fenrilia.mps.core.MpsPrintEvent
import java.net.ServerSocket
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** The main screen as the app builds it, driven through the texts it shows. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app: Context = RuntimeEnvironment.getApplication()

    /**
     * Robolectric's setup() takes the activity through create, start, resume and on to visible, so
     * its views are laid out and shown.
     */
    private fun open() = Robolectric.buildActivity(MainActivity::class.java).setup()

    /**
     * Advances the main looper's clock by the given seconds and runs whatever falls due. With 0 it
     * runs only the tasks due now.
     */
    private fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /**
     * Walks depth first with each group before its children, so the root group is in the list as
     * well.
     */
    private fun all(v: View): List<View> =
        if (v is ViewGroup) listOf(v) + (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else listOf(v)

    private fun Activity.views() = all(window.decorView)

    /** Texts of the views on screen now (hidden ones left out). */
    private fun Activity.texts() = views().filterIsInstance<TextView>().filter { it.isShown }.map { it.text.toString() }

    private fun Activity.tap(text: String) {
        // Hidden views are skipped so that matching text in a view not on screen is never clicked.
        // first throws when nothing matches.
        views().filterIsInstance<TextView>().first { it.isShown && it.text.toString() == text }.performClick()
        idle()
    }

    private fun Activity.tap(id: Int) = tap(getString(id))

    /** Records the clip of every player the app creates, in order. */
    private fun recordClips(): MutableList<DataSource> {
        val played = mutableListOf<DataSource>()
        // Each player's data source is recorded, and the answer of 100 ms duration with no
        // preparation delay lets a clip prepare and finish within idle(1).
        ShadowMediaPlayer.setMediaInfoProvider { played += it; ShadowMediaPlayer.MediaInfo(100, 0) }
        return played
    }

    /**
     * Builds the android.resource URI of a raw resource, in the form recorded for each clip the
     * app plays.
     */
    private fun clip(id: Int) = DataSource.toDataSource("android.resource://${app.packageName}/$id")

    @Test
    fun opensWithFiveCardsAndNotRunning() {
        val a = open().get()
        val scroller = a.views().filterIsInstance<ScrollView>().single()
        // The casts fail if the scroller's child is not a FrameLayout that wraps the card column.
        val column = (scroller.getChildAt(0) as FrameLayout).getChildAt(0) as LinearLayout
        assertEquals(5, column.childCount)
        val texts = a.texts()
        for (id in listOf(
            R.string.android_status_not_running, R.string.android_pairing_not_running,
            R.string.common_printer_title, R.string.common_voice_title,
            R.string.common_system_title, R.string.common_advanced_title,
        )) assertTrue(a.getString(id), a.getString(id) in texts)
    }

    @Test
    fun pickingALanguageRecreatesTheScreenInIt() {
        val controller = open()
        val before = controller.get()
        // The language button shows the current language's name followed by " ▾", and the dialog
        // lists the languages in I18n.LANGS order.
        before.tap(I18n.name("en") + " ▾")
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(I18n.LANGS.indexOfFirst { it.first == "zh-Hans" })
        idle()

        val after = controller.get()
        // A new instance shows that picking a language recreated the activity.
        assertNotSame(before, after)
        assertEquals("zh-Hans", Settings(app).uiLang)
        val zh = I18n.wrap(app)
        // Makes sure the Chinese title differs from the English one, so finding it on screen
        // really shows a translation.
        assertNotEquals(app.getString(R.string.common_printer_title), zh.getString(R.string.common_printer_title))
        val texts = after.texts()
        assertTrue(I18n.name("zh-Hans") + " ▾" in texts)
        assertTrue(zh.getString(R.string.common_printer_title) in texts)
        assertTrue(zh.getString(R.string.android_status_not_running) in texts)
    }

    @Test
    fun networkPrinterIsCheckedSavedOnceListedAndRemoved() {
        val a = open().get()
        val input = a.views().filterIsInstance<EditText>()
            .single { it.hint == a.getString(R.string.common_network_placeholder) }
        val error = a.getString(R.string.common_network_invalid)

        // Rejected: the error text appears and nothing is saved.
        input.setText("printer.local")
        a.tap(R.string.common_network_add)
        assertTrue(error in a.texts())
        assertEquals(emptyList<String>(), Settings(app).networkPrinters)

        // Asks the OS for a free port number. The socket is closed before the address is added.
        val port = ServerSocket(0).use { it.localPort }
        val addr = "127.0.0.1:$port"
        input.setText(addr)
        a.tap(R.string.common_network_add)
        // The same address written with extra zeros counts as the saved printer, so the list keeps
        // a single entry.
        input.setText("127.000.0.01:$port")
        a.tap(R.string.common_network_add)
        assertEquals(listOf(addr), Settings(app).networkPrinters)
        val row = a.getString(R.string.common_printer_network_name, addr)
        assertTrue(row in a.texts())
        assertFalse(error in a.texts())

        // Only one printer row is listed, so only one remove button is on screen.
        a.tap(R.string.common_printer_remove)
        assertEquals(emptyList<String>(), Settings(app).networkPrinters)
        assertFalse(row in a.texts())
    }

    @Test
    fun paperWidthAndVoiceLanguageAreKept() {
        val a = open().get()
        a.tap("58 mm")
        a.tap(R.string.common_voice_lang_vi)
        val s = Settings(app)
        assertEquals(58, s.paperMm)
        assertEquals("vi", s.announceLang)
    }

    @Test
    fun tryButtonsPlayTheChosenLanguage() {
        val played = recordClips()
        val a = open().get()
        a.tap(R.string.common_voice_lang_vi)
        a.tap(R.string.common_voice_try_failed)
        // Gives the queued clip a second to load before the recorded list is read.
        idle(1)
        assertEquals(listOf(clip(R.raw.vi_print_failed)), played)

        played.clear()
        a.tap(R.string.common_voice_lang_both)
        a.tap(R.string.common_voice_try_new_order)
        idle(1)
        // With both languages on, the Chinese clip plays before the Vietnamese one.
        assertEquals(listOf(clip(R.raw.zh_new_order), clip(R.raw.vi_new_order)), played)
    }

    /**
     * Each event is announced once, by its kind; the first snapshot is history, and events seen
     * while announcing is off are not announced later.
     */
    @Test
    fun onEventsAnnouncesEachNewEventOnce() {
        val played = recordClips()
        open()
        Announcer.setLang("zh")
        fun ev(seq: Int, status: String) =
            MpsPrintEvent(seq.toULong(), "J$seq", "receipt", "kitchen", "zh", status, null)
        val one = listOf(ev(1, "PRINTED"))
        val two = one + ev(2, "PRINTED")
        val three = two + ev(3, "FAILED")
        val four = three + ev(4, "PRINTED")
        // Step by step: the first snapshot is history and plays nothing. Event 2 plays new_order,
        // the repeated snapshot plays nothing, and event 3 plays print_failed. Event 4 arrives
        // while announcing is off, so the last snapshot plays nothing.
        for ((events, enabled) in listOf(one to true, two to true, two to true, three to true, four to false, four to true)) {
            Announcer.onEvents(events, enabled)
            idle(1)
        }
        assertEquals(listOf(clip(R.raw.zh_new_order), clip(R.raw.zh_print_failed)), played)
    }
}
