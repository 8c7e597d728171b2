/*
 * Tests the date helpers with the JVM default zone fixed to Asia/Kolkata for the whole class, so
 * any method that reads or writes local time gives results that differ from UTC by five and a half
 * hours. Expected values built with local() stand for local midnight, while literal millisecond
 * values stand for UTC instants, so each assertion shows which zone a parser or formatter uses.
 * Tests that touch the default zone again restore Kolkata themselves, and the class hook restores
 * the zone that was in force before the class ran.
 */
package com.melsania.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class DateUtilitiesTest {

    /**
     * Default zone saved by setZone so that resetZone can put it back; changing the default
     * affects every later test in the same JVM.
     */
    private static TimeZone before;

    @BeforeClass
    public static void setZone() {
        before = TimeZone.getDefault();
        // Kolkata's +05:30 offset is not a whole number of hours, so local midnight never
        // coincides with UTC midnight and a parser that uses the wrong zone is caught.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
    }

    @AfterClass
    public static void resetZone() {
        TimeZone.setDefault(before);
    }

    /**
     * Local midnight of a calendar day in the current default zone; month is 1-based here and
     * shifted to Calendar's 0-based month, so local(1997, 7, 1) is 1 July.
     */
    private static long local(int year, int month, int day) {
        return new GregorianCalendar(year, month - 1, day).getTimeInMillis();
    }

    @Test
    public void parses() throws Exception {
        // The expected millisecond values are the UTC instant of the same text; ".45" must give
        // 450 ms and ".123456" must be cut to 123 ms, not rounded.
        assertEquals(1709634030450L, DateUtilities.parseISO8601Date("2024-03-05T10:20:30.45Z"));
        assertEquals(1709634030123L, DateUtilities.parseISO8601Date("2024-03-05T10:20:30.123456Z"));
        // Year-only and year-month text parse to local midnight on the first day of that period,
        // not to a UTC instant.
        assertEquals(local(1997, 1, 1), DateUtilities.parseISO8601Date("1997"));
        assertEquals(local(1997, 7, 1), DateUtilities.parseISO8601Date("1997-07"));
        // Text that is not in ISO form is reported as -1 rather than thrown.
        assertEquals(-1L, DateUtilities.parseISO8601Date("05/03/2024"));
        assertEquals("1997-07-01T00:00", DateUtilities.calendarToISO8601Date(DateUtilities.parseDate("1997-07")));
        assertEquals("2003-02-07T17:45", DateUtilities.calendarToISO8601Date(DateUtilities.parseOTADate("2003-02-07T17:45")));
        // 1044576000000 is midnight UTC on 2003-02-07, so both date-only parsers must ignore the
        // Kolkata default zone.
        assertEquals(1044576000000L, DateUtilities.parseJavaDate("2003-02-07"));
        assertEquals(1044576000000L, DateUtilities.deserializeDate("2003-02-07").getTime());
        // 17:45 at +01:00 is 16:45 UTC, which is 60300 seconds after the midnight value above.
        assertEquals(1044636300000L, DateUtilities.parseXMLDateTime("2003-02-07T17:45:00+01:00"));
        assertEquals(1044636300000L, DateUtilities.deserializeDateTime("2003-02-07T17:45:00+01:00").getTime());
        // The two-argument form returns a single named field of the parsed text as a string.
        assertEquals("17", DateUtilities.parseISO8601Date("2003-02-07T17:45", "Hour"));
    }

    @Test
    public void writes() throws Exception {
        // Epoch zero is 05:30 local time in Kolkata, so the all-zero time in the last value shows
        // that the serializers write UTC.
        assertEquals("1970 1970-01 1970-01-01 1970-01-01T00:00:00", DateUtilities.serializeYear(0L) + " "
                + DateUtilities.serializeYearMonth(0L) + " " + DateUtilities.serializeDate(0L) + " "
                + DateUtilities.serializeDateTime(0L));
        // The locale code selects German day and month names for the EEEE and MMMM patterns.
        assertEquals("Dienstag 5 März 2024 10:20 AM",
                DateUtilities.formatDate("2024-03-05T10:20:00", "EEEE d MMMM yyyy h:mm a", "DE"));
        assertEquals("2024-03-05", DateUtilities.convertDateFormat("05/03/2024", "dd/MM/yyyy", "yyyy-MM-dd"));
        assertEquals("TUESDAY", DateUtilities.dayOfWeek("2024-03-05"));
        // 2024-03-05 falls in week 10 of the year.
        assertEquals(10, DateUtilities.getWeekNum("2024-03-05"));
        assertTrue(DateUtilities.getCurrentDateTime().startsWith(DateUtilities.getCurrentDate() + "T"));
    }

    @Test
    public void shifts() {
        // 2024 is a leap year, so stepping either way across the end of February must land on the
        // 29th.
        assertEquals("2024-02-29T00:00", DateUtilities.incrementDay(local(2024, 2, 28)));
        assertEquals("2024-02-29T00:00", DateUtilities.decrementDay(local(2024, 3, 1)));
        assertEquals("2024-02-29T00:00", DateUtilities.dayBefore("2024-03-01"));
        assertEquals("2024-02-29T00:00", DateUtilities.dayAfter("2024-02-28"));
        // Twenty minutes past 23:50 rolls the date over to the next day.
        assertEquals("2024-03-06T00:10", DateUtilities.changeDateByMinutes("2024-03-05T23:50:00", 20));
        assertEquals("2024-03-07T00:00", DateUtilities.changeDateByDays("2024-03-05", 2));
        assertEquals("2024-03-06T00:00", DateUtilities.changeDateByDuration("2024-03-05T10:00:00", "P1D"));
        // Adding one month to 31 January gives 29 February when the day is clamped to the month's
        // length, and the extra day then gives 1 March; the fractional ".5" seconds must become
        // 500 ms.
        Calendar c = DateUtilities.addDuration(DateUtilities.parseOTADate("2024-01-31T10:00:00"), "P1M1DT2H30.5S");
        assertEquals(Calendar.MARCH, c.get(Calendar.MONTH));
        assertEquals(1, c.get(Calendar.DATE));
        assertEquals(500, c.get(Calendar.MILLISECOND));
        // The minute count is passed as text, and subtracting 20 from 00:10 moves back into the
        // previous day.
        assertEquals("2024-03-04T23:50", DateUtilities.decrementTime("2024-03-05T00:10:00", "20"));
        assertEquals("2024-03-06T00:10", DateUtilities.incrementTime("2024-03-05T23:50:00", "20"));
        c = DateUtilities.parseOTADate("2024-03-05T10:20:30");
        // removeTimeInfo changes the calendar it is given in place; nothing is returned.
        DateUtilities.removeTimeInfo(c);
        assertEquals("2024-03-05T00:00", DateUtilities.calendarToISO8601Date(c));
    }

    @Test
    public void countsAndCompares() {
        // The difference is in milliseconds: one hour is 3600000.
        assertEquals(3600000L, DateUtilities.diffDates("2024-03-05T10:00:00", "2024-03-05T11:00:00"));
        assertEquals(4L, DateUtilities.daysBetween("2024-03-01", "2024-03-05"));
        assertEquals(3L, DateUtilities.hoursBetween("2024-03-05T10:00:00", "2024-03-05T13:00:00"));
        assertEquals(45L, DateUtilities.minutesBetween("2024-03-05T10:00:00", "2024-03-05T10:45:00"));
        // Four nights between 1 and 5 March, returned as a string rather than a number.
        assertEquals("4", DateUtilities.calculateNumNightsBetween("2024-03-01", "2024-03-05"));
        assertTrue(DateUtilities.isSameDate("2024-03-05T01:00:00", "2024-03-05T23:00:00"));
        assertTrue(DateUtilities.isSameDateAndTime("2024-03-05T17:45:00", "2024-03-05T17:45:00"));
        assertTrue(DateUtilities.isBefore("2024-03-05", "2024-03-06"));
        assertFalse(DateUtilities.isAfter("2024-03-05", "2024-03-06"));
        assertTrue(DateUtilities.isInDateRange("2024-03-05", "2024-03-01", "2024-03-10"));
        // The plain range check excludes its end date while the inclusive variant on the next line
        // accepts it.
        assertFalse(DateUtilities.isInDateRange("2024-03-10", "2024-03-01", "2024-03-10"));
        assertTrue(DateUtilities.isInDateRangeInclusive("2024-03-10", "2024-03-01", "2024-03-10"));
        assertTrue(DateUtilities.isInDateTimeRange("2024-03-05T10:00:00", "2024-03-05T09:00:00", "2024-03-05T11:00:00"));
    }

    @Test
    public void comparesTimesOfDay() {
        // Only the time of day is compared; the dates differ by a day.
        assertTrue(DateUtilities.isSameTime("2024-03-05T17:45:00", "2024-03-06T17:45:00"));
        assertFalse(DateUtilities.isSameTime("2024-03-05T17:45:00", "2024-03-06T09:00:00"));
        assertTrue(DateUtilities.isTimeBetween("2024-03-05T10:00", "09:00", "17:00"));
        // A window whose start is later than its end wraps over midnight, so 23:00 and 01:00 fall
        // inside 22:00 to 02:00 and 03:00 does not.
        assertTrue(DateUtilities.isTimeBetween("2024-03-05T23:00", "22:00", "02:00"));
        assertTrue(DateUtilities.isTimeBetween("2024-03-05T01:00", "22:00", "02:00"));
        assertFalse(DateUtilities.isTimeBetween("2024-03-05T03:00", "22:00", "02:00"));
    }

    @Test
    public void travelHelpers() throws Exception {
        // A day-and-month code without a year must become the next 5 February that is not yet
        // past, which the three checks below bound to a date ending at 23:59 after now and at most
        // 366 days ahead.
        String ota = DateUtilities.gds2ota("05FEB");
        assertTrue(ota, ota.endsWith("-02-05"));
        assertTrue(DateUtilities.isAfter(ota + "T23:59", DateUtilities.getCurrentDateTime()));
        assertTrue(DateUtilities.daysBetween(DateUtilities.getCurrentDate(), ota) <= 366);
        // Only the day part of the period is counted; the three months are ignored.
        assertEquals(20L, DateUtilities.daysInWindow("P3M20D"));
        assertEquals("P3M19D", DateUtilities.decrementDaysInWindow("P3M20D"));
        // GMT-5 is expected to be 5 × 60 = 300 minutes behind, hence -300.
        assertEquals(-300, DateUtilities.minutesBetweenTwoTimeZones("GMT-5"));

        // A default zone whose date differs from UTC's just now
        boolean morning = Calendar.getInstance(TimeZone.getTimeZone("GMT")).get(Calendar.HOUR_OF_DAY) < 12;
        TimeZone.setDefault(TimeZone.getTimeZone(morning ? "GMT-12" : "GMT+14"));
        try {
            ota = DateUtilities.gds2ota("05FEB");
            assertTrue(ota, ota.endsWith("-02-05"));
        }
        finally {
            // Restores the class's Kolkata zone rather than the original default, which resetZone
            // puts back after all tests.
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        }
    }
}
