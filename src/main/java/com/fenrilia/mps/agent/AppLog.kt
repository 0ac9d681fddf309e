/*
 * The app's own small log: each line is timestamped and appended to a file in the app's files
 * folder, and also goes to Android's log. When the file grows past MAX_BYTES it is cut back to its
 * last TAIL_LINES lines, the same lines the Advanced card's "view log" dialog shows. Calls come
 * from the main thread and from printer threads, so file access is synchronized.
 */
package com.fenrilia.mps.agent

import android.content.Context
import android.util.Log
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 应用日志（文件 + logcat）。 */
object AppLog {
    private const val TAG = "MpsAgent"
    private const val MAX_BYTES = 64 * 1024
    private const val TAIL_LINES = 200

    /** Null until [init]; until then lines go to Android's log only. */
    @Volatile private var file: File? = null

    fun init(context: Context) {
        file = File(context.filesDir, "app.log")
    }

    /** 追加一行带时间的日志。写文件失败只记到 logcat，不影响调用方。 */
    @Synchronized
    fun w(text: String) {
        Log.w(TAG, text)
        val f = file ?: return
        try {
            if (f.length() > MAX_BYTES) f.writeText(f.readLines().takeLast(TAIL_LINES).joinToString("") { it + "\n" })
            val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
            f.appendText("$time $text\n")
        } catch (e: IOException) {
            Log.w(TAG, "log file: $e")
        }
    }

    /** 最后若干行；没有日志时返回 [emptyText]。 */
    @Synchronized
    fun tail(emptyText: String): String {
        val lines = file?.takeIf { it.exists() }?.readLines()?.filter { it.isNotBlank() }.orEmpty()
        return if (lines.isEmpty()) emptyText else lines.takeLast(TAIL_LINES).joinToString("\n")
    }
}
