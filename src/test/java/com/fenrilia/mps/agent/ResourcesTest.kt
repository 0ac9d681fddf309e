package com.fenrilia.mps.agent

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import com.fenrilia.mps.printer.R as PrinterR

/** The resource package (tools/resources.sh) as the committed R.java files and I18n reach it. */
@RunWith(RobolectricTestRunner::class)
class ResourcesTest {

    private val app: Context = RuntimeEnvironment.getApplication()

    @Test
    fun committedIdsResolve() {
        assertEquals("Print Agent", app.getString(R.string.app_name))
        assertNotNull(app.getDrawable(R.drawable.ic_stat_print))
        // The printer package's id names the same table's @xml/device_filter.
        assertEquals("device_filter", app.resources.getResourceEntryName(PrinterR.xml.device_filter))
    }

    /**
     * Each UI language finds its own translation under the locale I18n.wrap sets, and every string
     * there takes the same format arguments as the English one.
     */
    @Test
    fun eachLanguageResolvesUnderI18nWrap() {
        val appName = mapOf(
            "zh-Hans" to "打印助手", "zh-Hant" to "列印助手", "vi" to "Trợ lý in", "en" to "Print Agent"
        )
        val args = Regex("%\\d[$]s")
        val ids = R.string::class.java.fields.map { it.getInt(null) }
        for ((code, _) in I18n.LANGS) {
            Settings(app).uiLang = code
            val ctx = I18n.wrap(app)
            assertEquals(code, appName[code], ctx.getString(R.string.app_name))
            for (id in ids) {
                assertEquals(
                    "$code ${app.resources.getResourceEntryName(id)}",
                    args.findAll(app.getString(id)).map { it.value }.toSet(),
                    args.findAll(ctx.getString(id)).map { it.value }.toSet()
                )
            }
        }
    }
}
