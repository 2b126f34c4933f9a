/*
 * Exercises batch scheduling and the time formatters from app.dialog against the notifications
 * database and the WorkManager queue. JUnit builds a fresh instance per test, so zone and now are
 * captured once per test, expected values are offsets from that now, and tearDown restores the
 * zone that localTime changes.
 */
package com.lorronia.notificationmanager

import app.dialog.formatClockTime
import app.dialog.getTimeAgo
import app.dialog.minutesUntilNextBatch
import app.dialog.scheduleBatchNotifications
import com.lorronia.notificationmanager.datalayers.notificationdatabase.entities.BatchTime
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Calendar
import java.util.SimpleTimeZone
import java.util.TimeZone

/** Batch scheduling (earliest future time, past times moved a day), minutesUntilNextBatch, getTimeAgo and formatClockTime. */
@RunWith(RobolectricTestRunner::class)
class TimeRulesTest {
    private val zone = TimeZone.getDefault()
    private val now = System.currentTimeMillis()

    @Before
    fun setUp() = AppHost.boot()

    @After
    fun tearDown() = TimeZone.setDefault(zone)

    private fun localTime(hour: Int, minute: Int) {
        // Finds the zone offset in minutes that makes now read hour:minute: the wanted minute of
        // day minus now's UTC minute of day, mod 1440, folded into -720..720. Example: 8:30 (510)
        // while UTC reads 20:00 (1200) gives floorMod(-690, 1440) = 750, over 720, so -690
        // minutes.
        val offset = Math.floorMod(hour * 60 + minute - now / 60_000 % 1440, 1440L).let { if (it > 720) it - 1440 else it }
        TimeZone.setDefault(SimpleTimeZone((offset * 60_000).toInt(), "T"))
    }

    @Test
    fun schedulesOnlyTheEarliestFutureTime() {
        // Ids come out 1 to 3, and the third, one hour ahead, is the earliest future time;
        // scheduling twice still leaves one work and the past row keeps its value.
        listOf(now - HOUR, now + 3 * HOUR, now + HOUR).forEach { dao.insertBatchTiming(BatchTime(0, it)) }
        scheduleBatchNotifications(app)
        scheduleBatchNotifications(app)
        val work = scheduledBatchWork().single()
        assertEquals(3L, work.input.getLong("id", 0))
        // A minute of slack below one hour covers time elapsed since now.
        assertTrue(work.initialDelay in HOUR - 60_000..HOUR)
        assertEquals(now - HOUR, dao.getAllBatchTimings().first().time)
    }

    @Test
    fun pastTimesMoveForwardUntilOneIsAhead() {
        dao.insertBatchTiming(BatchTime(0, now - 2 * DAY - HOUR))
        scheduleBatchNotifications(app)
        // A time two days and an hour back is moved one day at a time: three moves put it 23 hours
        // ahead, both as stored and as the work's delay.
        assertEquals(listOf(nextDay(nextDay(nextDay(now - 2 * DAY - HOUR)))), dao.getAllBatchTimings().map { it.time })
        assertTrue(scheduledBatchWork().single().initialDelay in 23 * HOUR - 60_000..23 * HOUR)
    }

    @Test
    fun noBatchTimesScheduleNothing() {
        scheduleBatchNotifications(app)
        assertTrue(scheduledBatchWork().isEmpty())
    }

    @Test
    fun minutesUntilNineOrTwentyOne() {
        localTime(8, 30)
        // Seconds are dropped when the zone is shifted, hence 29..30; 10:00 waits 660 minutes for
        // 21:00, and at 22:00 the result is not rolled to the next 9:00.
        assertTrue(minutesUntilNextBatch() in 29..30)
        localTime(10, 0)
        assertTrue(minutesUntilNextBatch() in 659..660)
        localTime(22, 0)
        assertTrue(minutesUntilNextBatch() <= 0)
    }

    @Test
    fun timeAgoAndClockTime() {
        assertEquals("0", getTimeAgo(now + 5000))
        assertEquals("30 secs ago", getTimeAgo(System.currentTimeMillis() - 30_500))
        assertEquals("1 min ago", getTimeAgo(System.currentTimeMillis() - 70_000))
        assertEquals("5 mins ago", getTimeAgo(System.currentTimeMillis() - 300_500))
        assertEquals("2 hours 5 mins ago", getTimeAgo(System.currentTimeMillis() - 2 * HOUR - 300_500))
        assertEquals("1 hour 5 mins ago", getTimeAgo(System.currentTimeMillis() - HOUR - 300_500))
        // The expectations fit a four-week month: 35 days is 28 + 7, one month one week; 70 days
        // is 56 + 14, two months two weeks.
        assertEquals("1 month 1 week ago", getTimeAgo(System.currentTimeMillis() - 35 * DAY - 60_000))
        assertEquals("1 day ago", getTimeAgo(System.currentTimeMillis() - DAY - 60_000))
        assertEquals("3 weeks ago", getTimeAgo(System.currentTimeMillis() - 21 * DAY - 60_000))
        assertEquals("2 months 2 weeks ago", getTimeAgo(System.currentTimeMillis() - 70 * DAY))
        val morning = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 8); set(Calendar.MINUTE, 5) }
        assertEquals("08:05 AM", formatClockTime(morning.timeInMillis))
        assertEquals("06:45 PM", formatClockTime(morning.apply { set(Calendar.HOUR_OF_DAY, 18); set(Calendar.MINUTE, 45) }.timeInMillis))
    }
}
