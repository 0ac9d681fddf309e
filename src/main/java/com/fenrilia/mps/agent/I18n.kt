/*
 * Chooses the UI language among the four LANGS codes and applies it to a Context; a stored code
 * outside that list is ignored, so the system's primary locale decides instead.
 */
package com.fenrilia.mps.agent

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/** 界面语言：4 种。 */
object I18n {

    /** (代码, 该语言的自称) */
    val LANGS = listOf(
        "zh-Hans" to "简体中文",
        "zh-Hant" to "繁體中文",
        "vi" to "Tiếng Việt",
        "en" to "English"
    )

    /** 按用户存的语言包装 context，让 getString 随之换语。 */
    fun wrap(base: Context): Context {
        val code = Settings(base).uiLang
        if (LANGS.none { it.first == code }) return base
        val cfg = Configuration(base.resources.configuration)
        cfg.setLocale(Locale.forLanguageTag(code))
        return base.createConfigurationContext(cfg)
    }

    /** 当前语言代码：已存设置 > 系统首选 > en。 */
    fun current(context: Context): String {
        val saved = Settings(context).uiLang
        if (LANGS.any { it.first == saved }) return saved
        return fromLocale(context.resources.configuration.locales[0])
    }

    /** 系统语言 → 4 码之一（非中文/越南 一律 en）。 */
    fun fromLocale(l: Locale): String = when (l.language) {
        "zh" -> {
            // Traditional is chosen by Hant script or a TW/HK/MO region, so zh-HK gives zh-Hant
            // while zh-CN gives zh-Hans.
            val traditional = l.script == "Hant" || l.country in setOf("TW", "HK", "MO")
            if (traditional) "zh-Hant" else "zh-Hans"
        }
        "vi" -> "vi"
        else -> "en"
    }

    /**
     * An unlisted code falls back to the first entry's self-name.
     */
    fun name(code: String): String = LANGS.firstOrNull { it.first == code }?.second ?: LANGS[0].second
}
