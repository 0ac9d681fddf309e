/*
 * Holds the app's semantic colours as ARGB Int constants, most strong colours paired with a _SOFT
 * background tint, for layout code to reference instead of literal values.
 */
package com.fenrilia.mps.agent

/**
 * 设计令牌（语义色，ARGB）。改布局时引用 token 别写死色值。
 */
object Palette {
    /**
     * Hex literals with an FF alpha exceed Int's range and are Longs, so toInt() turns them into
     * the negative signed Int that Android colour APIs take; PRIMARY_RIPPLE's 0x33 alpha already
     * fits an Int.
     */
    const val PRIMARY = 0xFF0058D4.toInt()      // 主色
    const val PRIMARY_RIPPLE = 0x330058D4      // 主色 20% 波纹（33 = 20% alpha，RGB 为 primary）
    const val PRIMARY_SOFT = 0xFFEBF3FF.toInt() // 主色淡底
    const val DANGER = 0xFFDC2626.toInt()       // 危险动作
    const val DANGER_SOFT = 0xFFFEE2E2.toInt()  // 危险淡底
    const val WARNING = 0xFFB45309.toInt()      // 告警
    const val WARNING_SOFT = 0xFFFEF3C7.toInt() // 告警淡底
    const val SUCCESS = 0xFF15803D.toInt()      // 成功
    const val SUCCESS_SOFT = 0xFFDCFCE7.toInt() // 成功淡底
    const val INK = 0xFF0F1D45.toInt()          // 品牌深色
    const val CARD = 0xFFFFFFFF.toInt()         // 卡片表面（白）
    const val ROW = 0xFFF8FAFC.toInt()          // 行/输入框底
    const val LINE = 0xFFE2E8F0.toInt()         // 描边
    const val BG = 0xFFF3F6FA.toInt()           // 页面底
    const val TEXT = 0xFF1F2937.toInt()         // 正文
    const val LABEL = 0xFF6D28D9.toInt()        // 标签文字
    const val MUTED = 0xFF64748B.toInt()        // 弱注/提示灰
    const val LABEL_SOFT = 0xFFEDE9FE.toInt()   // 标签胶囊底
    const val WHITE = 0xFFFFFFFF.toInt()        // 白字
    const val CONTROL = 0xFFF1F5F9.toInt()      // 中性控件底
}
