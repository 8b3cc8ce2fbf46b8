/*
 * Fixes the clock at 00:30 in one zone and checks which form listTime picks. 25 minutes earlier is
 * the same day, so it shows a clock time. One hour earlier falls on the previous calendar day, so
 * it shows Yesterday even though under 24 hours have passed. Six days back gives the weekday,
 * while seven days back or any future day gives the full date.
 */
package io.github.galtetor.walmobile.core

import org.junit.Assert.assertEquals
import org.junit.Test
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.Locale

class FormatterTest {
    @Test
    fun listTimeByDayInTheZone() {
        val zone = ZoneId.of("Europe/Berlin")
        // Thursday 6 March 2025, 00:30 in Berlin; still 5 March in UTC.
        val now = ZonedDateTime.of(2025, 3, 6, 0, 30, 0, 0, zone)
        val f = Formatter(zone, Locale.UK) { now.toInstant().toEpochMilli() }
        fun at(t: ZonedDateTime) = f.listTime(t.toInstant().toEpochMilli())
        assertEquals("", f.listTime(null))
        assertEquals("00:05", at(now.minusMinutes(25)))
        assertEquals("Yesterday", at(now.minusHours(1)))
        assertEquals("Friday", at(now.minusDays(6)))
        assertEquals("27 Feb 2025", at(now.minusDays(7)))
        assertEquals("7 Mar 2025", at(now.plusDays(1)))
    }
}
