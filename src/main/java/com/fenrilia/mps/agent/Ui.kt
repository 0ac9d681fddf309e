/*
 * Builds the plain Android views of the main screen, coloured from Palette: layouts, cards, text
 * styles, pills, tags, inputs, buttons, a segmented choice and a switch, plus the LinearLayout
 * parameters MainActivity adds them with. Sizes are given in dp and converted here; compact is
 * true on a narrow screen, where MainActivity tightens its gaps.
 */
package com.fenrilia.mps.agent

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView

/** 界面工厂：只用系统控件，颜色取自 [Palette]。 */
class Ui(private val context: Context) {

    private val density = context.resources.displayMetrics.density

    /** 窄屏（不足 600dp）时为 true，间距收紧、状态胶囊另起一行。 */
    val compact: Boolean = context.resources.configuration.screenWidthDp < COMPACT_DP

    /** Button looks: NORMAL is the default soft button, SMALL a compact one for list rows. */
    enum class Style { NORMAL, PRIMARY, DANGER, SMALL }

    fun dp(v: Int): Int = (v * density + 0.5f).toInt()

    // ===== 布局 =====

    /** 横排，子项竖直居中。 */
    fun row(): LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
    }

    fun vertical(): LinearLayout = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }

    /** 白底圆角卡片。 */
    fun card(): LinearLayout = vertical().apply {
        background = rounded(Palette.CARD, 14, Palette.LINE)
        val p = dp(if (compact) 14 else 18)
        setPadding(p, p, p, p)
    }

    /** Printer list row: a tinted box laid out horizontally. */
    fun listRow(): LinearLayout = row().apply {
        background = rounded(Palette.ROW, 12, Palette.LINE)
        setPadding(dp(12), dp(10), dp(12), dp(10))
    }

    /** Horizontal holder for [tag]s, 6 dp apart. */
    fun tags(): LinearLayout = row().apply {
        dividerDrawable = GradientDrawable().apply { setSize(dp(6), 0) }
        showDividers = LinearLayout.SHOW_DIVIDER_MIDDLE
    }

    /** 一排等宽按钮，按钮间隔 10dp。 */
    fun buttons(vararg views: View): LinearLayout = row().apply {
        views.forEachIndexed { i, v -> addView(v, weight(if (i == 0) 0 else 10)) }
    }

    fun divider(): View = View(context).apply { setBackgroundColor(Palette.LINE) }

    // ===== 文字 =====

    fun text(size: Float, color: Int = Palette.TEXT, bold: Boolean = false): TextView = TextView(context).apply {
        textSize = size
        setTextColor(color)
        if (bold) typeface = Typeface.DEFAULT_BOLD
    }

    /** 卡片标题。 */
    fun title(text: String): TextView = text(17f, Palette.INK, true).also { it.text = text }

    /** 字段名（输入框、选项上方的小标题）。 */
    fun field(text: String): TextView = text(14f, Palette.TEXT, true).also { it.text = text }

    /** 灰色说明文字。 */
    fun hint(text: String = ""): TextView = text(13f, Palette.MUTED).also { it.text = text }

    /** Rounded status capsule; [setPill] changes it later. */
    fun pill(text: String, fg: Int, bg: Int): TextView = text(13f, fg, true).apply {
        setPadding(dp(10), dp(3), dp(10), dp(3))
        setPill(this, text, fg, bg)
    }

    fun setPill(view: TextView, text: String, fg: Int, bg: Int) {
        view.text = text
        view.setTextColor(fg)
        view.background = rounded(bg, 999)
    }

    /** Kind badge at the start of a printer row; MainActivity gives its height. */
    fun badge(text: String, fg: Int, bg: Int): TextView = text(13f, fg, true).apply {
        this.text = text
        gravity = Gravity.CENTER
        minWidth = dp(52)
        setPadding(dp(8), 0, dp(8), 0)
        background = rounded(bg, 10)
    }

    fun tag(text: String, fg: Int, bg: Int): TextView = text(12f, fg).apply {
        this.text = text
        setPadding(dp(8), dp(2), dp(8), dp(2))
        background = rounded(bg, 999)
    }

    // ===== 控件 =====

    /** 单行输入框。 */
    fun input(value: String, hint: String): EditText = EditText(context).apply {
        setText(value)
        this.hint = hint
        isSingleLine = true
        textSize = 15f
        setTextColor(Palette.TEXT)
        setHintTextColor(Palette.MUTED)
        background = rounded(Palette.ROW, 10, Palette.LINE)
        setPadding(dp(12), dp(10), dp(12), dp(10))
    }

    fun button(text: String, style: Style = Style.NORMAL, onClick: () -> Unit): Button = Button(context).apply {
        this.text = text
        isAllCaps = false
        stateListAnimator = null
        val (fg, bg) = when (style) {
            Style.PRIMARY -> Palette.WHITE to Palette.PRIMARY
            Style.DANGER -> Palette.DANGER to Palette.DANGER_SOFT
            Style.NORMAL, Style.SMALL -> Palette.PRIMARY to Palette.PRIMARY_SOFT
        }
        setTextColor(fg)
        background = RippleDrawable(ColorStateList.valueOf(Palette.PRIMARY_RIPPLE), rounded(bg, 10), null)
        minHeight = 0
        minimumHeight = 0
        minWidth = 0
        minimumWidth = 0
        if (style == Style.SMALL) {
            textSize = 13f
            setPadding(dp(12), dp(6), dp(12), dp(6))
        } else {
            textSize = 15f
            setPadding(dp(16), dp(10), dp(16), dp(10))
        }
        setOnClickListener { onClick() }
    }

    /**
     * 分段选择：一次只选中一项。[onSelect] 只在选中项改变时调用，参数是新选中的下标。
     */
    fun segmented(labels: List<String>, selected: Int, onSelect: (Int) -> Unit): LinearLayout {
        val bar = row().apply {
            background = rounded(Palette.CONTROL, 10)
            setPadding(dp(3), dp(3), dp(3), dp(3))
        }
        var current = selected
        val items = labels.map { text(14f).apply { this.text = it; gravity = Gravity.CENTER } }
        // Restyles every item, so the chosen one is the only one that stands out.
        fun paint() = items.forEachIndexed { i, v ->
            val on = i == current
            v.setTextColor(if (on) Palette.PRIMARY else Palette.MUTED)
            v.typeface = if (on) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            v.background = if (on) rounded(Palette.WHITE, 8) else null
            v.setPadding(dp(14), dp(6), dp(14), dp(6))
        }
        items.forEachIndexed { i, v ->
            v.isClickable = true
            v.setOnClickListener {
                if (i != current) {
                    current = i
                    paint()
                    onSelect(i)
                }
            }
            bar.addView(v, wrap())
        }
        paint()
        return bar
    }

    /** 开关；初始状态不触发 [onChange]。 */
    @Suppress("UseSwitchCompatOrMaterialCode")
    fun switch_(text: String, checked: Boolean, onChange: (Boolean) -> Unit): Switch = Switch(context).apply {
        this.text = text
        textSize = 15f
        setTextColor(Palette.TEXT)
        isChecked = checked
        thumbTintList = ColorStateList(
            arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
            intArrayOf(Palette.PRIMARY, Palette.WHITE)
        )
        setOnCheckedChangeListener { _, on -> onChange(on) }
    }

    /** Fill colour, corner radius in dp and an optional 1 dp outline. */
    fun rounded(color: Int, radius: Int, stroke: Int? = null): GradientDrawable = GradientDrawable().apply {
        setColor(color)
        cornerRadius = dp(radius).toFloat()
        stroke?.let { setStroke(dp(1), it) }
    }

    // ===== 布局参数（边距单位 dp） =====

    /** 占满宽度，上边距 [top]。 */
    fun full(top: Int = 0): LinearLayout.LayoutParams =
        LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            .also { it.topMargin = dp(top) }

    /** 按内容大小，上边距 [top]、起始边距 [start]。 */
    fun wrap(top: Int = 0, start: Int = 0): LinearLayout.LayoutParams =
        LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            .also {
                it.topMargin = dp(top)
                it.marginStart = dp(start)
            }

    /** 横排中分走剩余宽度，起始边距 [start]。 */
    fun weight(start: Int = 0): LinearLayout.LayoutParams =
        LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).also { it.marginStart = dp(start) }

    /** 分隔线：满宽 1dp 高，上边距 [top]。 */
    fun line(top: Int): LinearLayout.LayoutParams =
        LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(1)).also { it.topMargin = dp(top) }

    companion object {
        /** Screens narrower than this (dp) are compact. */
        const val COMPACT_DP = 600
    }
}
