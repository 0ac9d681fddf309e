/*
 * Stand-in for the device's touch screen and display (part of the start command's launcher, see
 * Main.kt): reads the texts an activity and its showing dialog display, taps and types into their
 * views as a finger and keyboard would, and draws the screen into a PNG with Robolectric's native
 * graphics.
 */
package com.fenrilia.mps.launcher

import android.app.Activity
import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ListView
import android.widget.ScrollView
import android.widget.TextView
import org.robolectric.shadows.ShadowDialog
import java.io.File

internal class Screen(private val activity: Activity, private val file: File) {

    /** One thing the display shows: its text, how it is printed, and what a tap on it does. */
    private class Item(val text: String, val shown: String, val tap: (() -> Unit)?)

    private val decor: View get() = activity.window.decorView

    /** The showing dialog on top, if any; like a modal window it takes every tap. */
    private val dialog: Dialog? get() = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing }

    /** The window that takes touches now. */
    private val top: View get() = dialog?.window?.decorView ?: decor

    fun texts(): List<String> {
        val lines = items(decor).map { it.shown }
        val d = dialog?.window?.decorView ?: return lines
        return lines + "---- dialog ----" + items(d).map { it.shown }
    }

    /** Taps the [n]-th view (or dialog list item) showing [text]: whole text first, else a part. */
    fun tap(text: String, n: Int): Boolean {
        val pool = items(top).filter { it.tap != null }
        val hits = pool.filter { it.text.trim().equals(text, true) }
            .ifEmpty { pool.filter { it.text.contains(text, true) } }
        val hit = hits.getOrNull(n - 1) ?: return false
        println("tap \"${hit.text}\"")
        hit.tap!!()
        return true
    }

    /** Types into the field whose hint starts [arg] ("HINT=TEXT"), else the focused or first one. */
    fun type(arg: String): EditText? {
        val fields = shown(top).filterIsInstance<EditText>()
        val eq = arg.indexOf('=')
        val byHint = if (eq <= 0) null else fields.firstOrNull {
            it.hint?.toString()?.contains(arg.substring(0, eq).trim(), true) == true
        }
        val field = byHint ?: (activity.currentFocus as? EditText)?.takeIf { it in fields }
            ?: fields.firstOrNull() ?: return null.also { println("no input field") }
        field.requestFocus()
        field.setText(if (byHint != null) arg.substring(eq + 1) else arg)
        return field
    }

    /** Draws the whole screen, scrolled content at full length, with a showing dialog on top. */
    fun save(): File {
        val root = decor
        val w = root.width
        val h = root.height
        val scroll = shown(root).filterIsInstance<ScrollView>().firstOrNull()
        val extra = scroll?.getChildAt(0)?.let { it.height - scroll.height }?.coerceAtLeast(0) ?: 0
        layout(root, w, h + extra)
        val bitmap = Bitmap.createBitmap(w, h + extra, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        root.draw(canvas)
        dialog?.window?.decorView?.let { d ->
            canvas.drawColor(0x99000000.toInt())
            canvas.translate((w - d.width) / 2f, maxOf(0f, (h - d.height) / 2f))
            d.draw(canvas)
        }
        layout(root, w, h)
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }

    private fun layout(v: View, w: Int, h: Int) {
        v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY))
        v.layout(0, 0, w, h)
    }

    /** Shown views in drawing order; a list's rows come from its adapter instead. */
    private fun shown(v: View, out: MutableList<View> = mutableListOf()): List<View> {
        if (!v.isShown) return out
        out += v
        if (v is ViewGroup && v !is ListView) for (i in 0 until v.childCount) shown(v.getChildAt(i), out)
        return out
    }

    private fun items(root: View): List<Item> = shown(root).flatMap { v ->
        when (v) {
            is ListView -> (0 until (v.adapter?.count ?: 0)).map { i ->
                val t = v.adapter.getItem(i).toString()
                Item(t, (if (v.checkedItemPosition == i) "(•) " else "( ) ") + t) {
                    v.performItemClick(v, i, v.adapter.getItemId(i))
                }
            }
            is EditText -> listOf(Item(v.hint?.toString().orEmpty(), "[${v.hint ?: ""}: ${v.text}]") { v.requestFocus() })
            is CompoundButton -> listOf(Item(v.text.toString(), (if (v.isChecked) "[x] " else "[ ] ") + v.text) { v.performClick() })
            is TextView -> if (v.text.isBlank()) emptyList() else {
                // A label inside a clickable row is tapped through the row.
                var target: View? = v
                while (target != null && !target.isClickable) target = target.parent as? View
                val text = v.text.toString()
                listOf(Item(text, if (v.isClickable) "[$text]" else text.replace("\n", "\n    "),
                    target?.let { t -> { t.performClick() } }))
            }
            else -> emptyList()
        }
    }
}
