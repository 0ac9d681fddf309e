/*
 * Voice announcements from the bundled clips (res/raw): "both" plays the Chinese clip, then the
 * Vietnamese one. Clips wait in a queue and play one at a time, each next one starting when the
 * previous finishes. onEvents gets the agent's recent print events every two seconds and
 * announces each event once, by seq. The system text-to-speech engine is not used to speak; its
 * readiness is only reported through ttsState for the voice card. Everything runs on the main
 * thread: MainActivity's clicks, PrintService's poll and MediaPlayer's callbacks.
 */
package com.fenrilia.mps.agent

import android.content.Context
import android.media.MediaPlayer
import android.speech.tts.TextToSpeech
import com.fenrilia.mps.core.MpsPrintEvent
import java.util.Locale

/** 语音播报：新订单 / 打印失败。 */
object Announcer {

    enum class Kind { NEW_ORDER, FAILED }

    /**
     * 系统 TTS 状态："READY"、"MISSING"（播报语言缺数据或不支持）、"UNAVAILABLE"（初始化失败），
     * 其它值 = 还在初始化。
     */
    @Volatile var ttsState: String = "INIT"
        private set

    private var app: Context? = null
    private var tts: TextToSpeech? = null
    private var lang = "both"
    private val queue = ArrayDeque<Int>()
    private var player: MediaPlayer? = null

    /**
     * Event bookkeeping for onEvents: primed turns true with the first snapshot, and newest is the
     * highest seq of the last snapshot, null when it was empty.
     */
    private var primed = false
    private var newest: ULong? = null

    /**
     * Binds to the application. MainActivity and PrintService both call this on every create; only
     * a new application (a new process) resets playback, the events seen and the TTS check.
     */
    fun init(context: Context) {
        val a = context.applicationContext
        if (a === app) return
        app = a
        player?.release()
        player = null
        queue.clear()
        primed = false
        newest = null
        tts?.shutdown()
        ttsState = "INIT"
        tts = TextToSpeech(a) { status ->
            ttsState = if (status == TextToSpeech.SUCCESS) checkLang() else "UNAVAILABLE"
        }
    }

    /** "both" / "zh" / "vi"；TTS 已就绪时按新语言重新检查。 */
    fun setLang(lang: String) {
        this.lang = lang
        if (ttsState == "READY" || ttsState == "MISSING") ttsState = checkLang()
    }

    /** 按当前语言排队播放对应的提示音。 */
    fun play(kind: Kind) {
        val zh = if (kind == Kind.FAILED) R.raw.zh_print_failed else R.raw.zh_new_order
        val vi = if (kind == Kind.FAILED) R.raw.vi_print_failed else R.raw.vi_new_order
        queue.addAll(
            when (lang) {
                "zh" -> listOf(zh)
                "vi" -> listOf(vi)
                else -> listOf(zh, vi)
            }
        )
        if (player == null) next()
    }

    /**
     * Announces the events newer than the last snapshot: FAILED ones as [Kind.FAILED], any other
     * as [Kind.NEW_ORDER], in seq order. The first snapshot after start is history and is not
     * replayed; so is a snapshot whose newest seq went down (a restarted agent numbers anew).
     * While [enabled] is false nothing plays, and events seen then are never announced later.
     */
    fun onEvents(events: List<MpsPrintEvent>, enabled: Boolean) {
        val top = events.maxOfOrNull { it.seq }
        val last = newest
        val first = !primed
        primed = true
        newest = top
        if (first || !enabled || top == null || (last != null && top < last)) return
        events.filter { last == null || it.seq > last }.sortedBy { it.seq }.forEach {
            play(if (it.status == "FAILED") Kind.FAILED else Kind.NEW_ORDER)
        }
    }

    /** Starts the next queued clip; a clip that cannot be opened is skipped. */
    private fun next() {
        val context = app ?: return
        while (true) {
            val res = queue.removeFirstOrNull() ?: return
            val p = MediaPlayer.create(context, res) ?: continue
            player = p
            p.setOnCompletionListener { done(it) }
            p.setOnErrorListener { mp, _, _ -> done(mp); true }
            p.start()
            return
        }
    }

    private fun done(mp: MediaPlayer) {
        mp.release()
        if (player !== mp) return
        player = null
        next()
    }

    /** MISSING when a language being announced has no TTS data or is not supported. */
    private fun checkLang(): String {
        val engine = tts ?: return "INIT"
        val locales = when (lang) {
            "zh" -> listOf(ZH)
            "vi" -> listOf(VI)
            else -> listOf(ZH, VI)
        }
        val missing = locales.any {
            val r = engine.isLanguageAvailable(it)
            r == TextToSpeech.LANG_MISSING_DATA || r == TextToSpeech.LANG_NOT_SUPPORTED
        }
        return if (missing) "MISSING" else "READY"
    }

    private val ZH = Locale.forLanguageTag("zh-CN")
    private val VI = Locale.forLanguageTag("vi-VN")
}
