/*
 * Keeps crash and ANR reports as text files and tracks which of them the user has seen. Each
 * report's time is part of its file name. Two SharedPreferences values hold the newest time seen
 * and the newest ANR collected; collectAnrs and pendingReport filter by comparing exit or file
 * times with those marks. write is synchronized, so two reports written at once cannot take the
 * same name.
 */
package io.github.galtetor.walmobile.data

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Crash and ANR reports, one text file each in [dir], named `<kind>-<millis>.txt`. A report is
 * pending until [markSeen] records that the user has looked at the reports written so far.
 */
class Diagnostics(context: Context) {
    private val app: Context = context
    val dir: File = File(context.filesDir, "diagnostics")
    private val state = context.getSharedPreferences("diagnostics", Context.MODE_PRIVATE)

    /** Writes one report; [kind] names it ("crash", "anr", ...). */
    @Synchronized
    fun write(kind: String, text: String) {
        dir.mkdirs()
        // Example: two crash reports at millisecond 1000 become crash-1000.txt and crash-1001.txt.
        var at = System.currentTimeMillis()
        // Two reports in the same millisecond get distinct names.
        while (File(dir, "$kind-$at.txt").exists()) at++
        File(dir, "$kind-$at.txt").writeText("${header(at)}\n\n$text\n")
    }

    /** Writes a report for each ANR of this app that the system recorded since the last call. */
    fun collectAnrs() {
        // The exit history exists from Android 11 on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
        val am = app.getSystemService(ActivityManager::class.java) ?: return
        val after = state.getLong(KEY_ANR, 0L)
        // The zeros ask for every recorded exit of any of this app's processes; filtering on the
        // stored mark keeps an ANR from being reported twice across calls.
        val anrs = am.getHistoricalProcessExitReasons(null, 0, 0)
            .filter { it.reason == ApplicationExitInfo.REASON_ANR && it.timestamp > after }
            .sortedBy { it.timestamp }
        for (info in anrs) {
            // A trace that is missing or cannot be read is left out, and the report is still
            // written.
            val trace = runCatching { info.traceInputStream?.bufferedReader()?.use { it.readText() } }.getOrNull()
            write(
                "anr",
                "ANR in ${info.processName} at ${stamp(info.timestamp)}\n" +
                    (info.description ?: "") + (if (trace != null) "\n\n$trace" else ""),
            )
        }
        // The mark moves only after all reports are written; if a write throws, the same ANRs are
        // collected again on the next call.
        anrs.lastOrNull()?.let { state.edit().putLong(KEY_ANR, it.timestamp).apply() }
    }

    /** Every report not yet seen, newest first, or null when there is none. */
    fun pendingReport(): String? {
        val seen = state.getLong(KEY_SEEN, 0L)
        // Compares the time in each name with the seen mark; reports() already returns them newest
        // first.
        val fresh = reports().filter { writtenAt(it) > seen }
        if (fresh.isEmpty()) return null
        return fresh.joinToString("\n\n----\n\n") { it.readText().trimEnd() }
    }

    /** The reports written so far no longer count as pending. */
    fun markSeen() {
        val newest = reports().maxOfOrNull { writtenAt(it) } ?: 0L
        // maxOf keeps the mark from moving back, for example after report files were deleted.
        state.edit().putLong(KEY_SEEN, maxOf(newest, state.getLong(KEY_SEEN, 0L))).apply()
    }

    private fun reports(): List<File> =
        (dir.listFiles { f -> f.isFile && f.name.endsWith(".txt") } ?: emptyArray())
            .sortedByDescending { writtenAt(it) }

    /**
     * Takes the digits after the last '-', so a kind that contains '-' still parses; a name
     * without a number falls back to the file's modification time.
     */
    private fun writtenAt(f: File): Long =
        f.name.removeSuffix(".txt").substringAfterLast('-').toLongOrNull() ?: f.lastModified()

    private fun header(at: Long): String {
        val version = runCatching { app.packageManager.getPackageInfo(app.packageName, 0).versionName }.getOrNull()
        return "${stamp(at)}\napp ${version ?: "?"} · Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT}) · " +
            "${Build.MANUFACTURER} ${Build.MODEL}"
    }

    /**
     * A new SimpleDateFormat is made for each call, since that class is not thread-safe.
     */
    private fun stamp(ms: Long): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z", Locale.US).format(Date(ms))

    private companion object {
        const val KEY_SEEN = "seen_until"
        const val KEY_ANR = "anr_until"
    }
}
