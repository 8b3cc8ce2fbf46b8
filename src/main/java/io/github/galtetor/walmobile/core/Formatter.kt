/*
 * Turns epoch-millisecond timestamps into local calendar days and localized strings. Every method
 * first converts the instant to a zoned time in the configured zone, then formats it with one of
 * three formatters built once from the locale. listTime compares the timestamp's day with the day
 * of the injected clock, so a fixed zone, locale and clock give repeatable results.
 */
package io.github.galtetor.walmobile.core

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.time.format.TextStyle
import java.util.Locale

/**
 * Dates and times of epoch-millisecond timestamps in [zone] and [locale], as the screens show
 * them. [now] gives the current time for [listTime].
 */
class Formatter(
    private val zone: ZoneId = ZoneId.systemDefault(),
    private val locale: Locale = Locale.getDefault(),
    private val now: () -> Long = System::currentTimeMillis,
) {
    /**
     * Built once per instance; the formatters are immutable and every call reuses them.
     */
    private val timeFormat = DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT).withLocale(locale)
    private val dateFormat = DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(locale)
    private val dateTimeFormat =
        DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT).withLocale(locale)

    /** The calendar day of [ts]. */
    fun date(ts: Long): LocalDate = Instant.ofEpochMilli(ts).atZone(zone).toLocalDate()

    /** The time of day of [ts], e.g. "3:05 PM". */
    fun time(ts: Long): String = timeFormat.format(Instant.ofEpochMilli(ts).atZone(zone))

    /** Date and time of [ts], e.g. "Mar 3, 2025, 3:05 PM". */
    fun dateTime(ts: Long): String = dateTimeFormat.format(Instant.ofEpochMilli(ts).atZone(zone))

    /**
     * The short time of a list row: the time for today, "Yesterday", the weekday within the last
     * week, else the date; empty for no time.
     */
    fun listTime(ts: Long?): String {
        if (ts == null) return ""
        val day = date(ts)
        val today = date(now())
        return when {
            day == today -> time(ts)
            day == today.minusDays(1) -> "Yesterday"
            // Example: today is a Friday; the Monday four days back is after today minus seven and
            // shows as "Monday", while last Friday, exactly seven days back, falls through to the
            // date, as does any future day.
            day.isBefore(today) && day.isAfter(today.minusDays(7)) ->
                day.dayOfWeek.getDisplayName(TextStyle.FULL, locale)
            else -> dateFormat.format(day)
        }
    }
}
