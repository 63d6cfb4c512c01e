/*
 * Pins the labels that Utils builds from ISO date strings against fixed days in June 2026 and
 * around New Year 2026/27. The default locale is set to US for the whole class and restored
 * afterwards. Most checks pass the "today" in explicitly. getNearDayStatus and getDiaryDate are
 * checked against the real clock through fromToday.
 */
package com.ixbedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The date labels of tasks and diary days. */
public class UtilsTest {

	private static Locale saved;

	/** Day names are fixed when Utils loads, and the week of getUpcommingNearDayStatus follows the locale. */
	@BeforeClass
	public static void usLocale() {
		// Saved so that restoreLocale gives later test classes in the same run the JVM's own
		// default back.
		saved = Locale.getDefault();
		Locale.setDefault(Locale.US);
	}

	@AfterClass
	public static void restoreLocale() {
		Locale.setDefault(saved);
	}

	/** Local midnight of the given day (month 1-12). */
	private static Date day(int year, int month, int dayOfMonth) {
		// The deprecated constructor counts years from 1900 and months from 0. For example,
		// day(2026, 6, 17) is new Date(126, 5, 17), which is 17 June 2026 at local midnight.
		return new Date(year - 1900, month - 1, dayOfMonth);
	}

	private static String iso(int year, int month, int dayOfMonth) {
		// For example, iso(2026, 6, 9) gives "2026-06-09T16:30:00". The start and end of a day are
		// checked with explicit strings instead.
		return String.format("%04d-%02d-%02dT16:30:00", year, month, dayOfMonth);
	}

	/** Checks the due and the set label together; TaskActivity shows them upper-cased. */
	private static void label(Date today, String iso, String expected) {
		// The ISO string is the assertion message, so a failure names its case. Upper-casing makes
		// letter case irrelevant.
		assertEquals(iso, "DUE " + expected, Utils.getDueStatus(today, iso).toUpperCase());
		assertEquals(iso, "SET " + expected, Utils.getSetStatus(today, iso).toUpperCase());
	}

	@Test
	public void dueAndSetLabelsAroundAWednesday() {
		Date wed = day(2026, 6, 17);
		label(wed, "2026-06-17T00:00:00", "TODAY");
		label(wed, "2026-06-17T23:59:59", "TODAY");
		label(wed, iso(2026, 6, 16), "YESTERDAY");
		label(wed, iso(2026, 6, 18), "TOMORROW");
		// The Monday-first week around Wednesday 17 June runs from Monday 15 to Sunday 21, so
		// Monday 15 and Friday 19 get "THIS".
		label(wed, iso(2026, 6, 15), "THIS MONDAY");
		label(wed, iso(2026, 6, 19), "THIS FRIDAY");
		label(wed, iso(2026, 6, 21), "LAST SUNDAY"); // Sunday ends the Monday-first week
		label(wed, iso(2026, 6, 22), "NEXT MONDAY");
		label(wed, iso(2026, 6, 24), "NEXT WEDNESDAY"); // 7 days ahead
		label(wed, iso(2026, 6, 25), "LATER"); // 8 days ahead
		label(wed, iso(2026, 6, 14), "LAST SUNDAY");
		label(wed, iso(2026, 6, 10), "LAST WEDNESDAY"); // 7 days back
		label(wed, iso(2026, 6, 9), "EARLIER"); // 8 days back
		label(wed, "2026-06-17", "EARLIER"); // no time part
		// Text that cannot be parsed falls into EARLIER, just like a date without a time part.
		label(wed, "soon", "EARLIER");
	}

	@Test
	public void weekEdges() {
		Date sun = day(2026, 6, 21);
		// From Sunday 21, Monday 15 is still in the same week, while Tuesday 23 falls in the next
		// one.
		label(sun, iso(2026, 6, 15), "THIS MONDAY");
		label(sun, iso(2026, 6, 14), "LAST SUNDAY");
		label(sun, iso(2026, 6, 23), "NEXT TUESDAY");

		Date mon = day(2026, 6, 15);
		// From Monday 15, Saturday 13 is in the previous week. Sunday 21, although six days ahead,
		// is still labelled LAST SUNDAY.
		label(mon, iso(2026, 6, 13), "LAST SATURDAY");
		label(mon, iso(2026, 6, 21), "LAST SUNDAY");
		label(mon, iso(2026, 6, 22), "NEXT MONDAY");

		Date newYearsEve = day(2026, 12, 31); // Thursday
		label(newYearsEve, iso(2027, 1, 1), "TOMORROW");
		// 4 January 2027 is a Monday four days ahead. 8 January is eight days ahead, which is past
		// the seven-day limit.
		label(newYearsEve, iso(2027, 1, 4), "NEXT MONDAY");
		label(newYearsEve, iso(2027, 1, 8), "LATER");
		label(newYearsEve, iso(2026, 12, 28), "THIS MONDAY");
		label(newYearsEve, iso(2026, 12, 24), "LAST THURSDAY");
		Date firstMonday = day(2027, 1, 4);
		// From Monday 4 January, 31 December is four days back in the previous week. 27 December
		// is eight days back.
		label(firstMonday, iso(2026, 12, 31), "LAST THURSDAY");
		label(firstMonday, iso(2026, 12, 27), "EARLIER");
		// The week that holds New Year is one week, and last January is long gone.
		label(newYearsEve, iso(2027, 1, 2), "THIS SATURDAY");
		label(newYearsEve, iso(2026, 1, 1), "EARLIER");
		// Under US weeks, Thursday 25 June is eight days after Wednesday 17, so it gets no prefix,
		// only the day name and the date.
		assertEquals("Thursday - 25 June", Utils.getUpcommingNearDayStatus(day(2026, 6, 17), iso(2026, 6, 25)));
	}

	@Test
	public void upcomingDayLabels() {
		Date wed = day(2026, 6, 17); // US weeks run Sunday to Saturday
		// A null or blank input gives an empty label.
		assertEquals("", Utils.getUpcommingNearDayStatus(wed, null));
		assertEquals("", Utils.getUpcommingNearDayStatus(wed, "  "));
		assertEquals("Today", Utils.getUpcommingNearDayStatus(wed, iso(2026, 6, 17)));
		// Runs of whitespace are collapsed before comparing, so only the words and their order are
		// pinned.
		assertEquals("Tomorrow - 18 June", Utils.getUpcommingNearDayStatus(wed, iso(2026, 6, 18)).replaceAll("\\s+", " "));
		assertEquals("This Friday", Utils.getUpcommingNearDayStatus(wed, iso(2026, 6, 19)));
		// Under US weeks, Sunday 14 starts the current week and is labelled without a date.
		// Saturday 13 belongs to the previous week and gets its date. Tuesday 9 is eight days back
		// and gets only the day name and the date.
		assertEquals("Last Sunday", Utils.getUpcommingNearDayStatus(wed, iso(2026, 6, 14)));
		// The US week ends on Saturday 20, so Sunday 21 is "Next" with its date, where the
		// Monday-first labels said LAST SUNDAY.
		assertEquals("Next Sunday - 21 June", Utils.getUpcommingNearDayStatus(wed, iso(2026, 6, 21)));
		assertEquals("Next Wednesday - 24 June", Utils.getUpcommingNearDayStatus(wed, iso(2026, 6, 24)));
		assertEquals("Last Saturday - 13 June", Utils.getUpcommingNearDayStatus(wed, iso(2026, 6, 13)));
		assertEquals("Tuesday - 09 June", Utils.getUpcommingNearDayStatus(wed, iso(2026, 6, 9)));
		// A string that is not a date comes back unchanged.
		assertEquals("next week", Utils.getUpcommingNearDayStatus(wed, "next week"));
	}

	/** A day relative to the real today, at the given hour. */
	private static Date fromToday(int days, int hour) {
		// Only the hour is set, so the minutes and seconds are those of the current clock.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, days);
		c.set(Calendar.HOUR_OF_DAY, hour);
		return c.getTime();
	}

	@Test
	public void nearDayLabelsFollowTheClock() {
		SimpleDateFormat plain = new SimpleDateFormat("EEEE - dd MMMM", Locale.US);
		// 23:00 today is still "Today".
		assertEquals("Today", Utils.getNearDayStatus(fromToday(0, 23)));
		Date tomorrow = fromToday(1, 12);
		assertEquals("Tomorrow - " + new SimpleDateFormat("dd MMMM", Locale.US).format(tomorrow),
				Utils.getNearDayStatus(tomorrow).replaceAll("\\s+", " "));
		Date inAWeek = fromToday(7, 9);
		// Seven days ahead gets "Next". Fourteen days ahead and yesterday get only the plain day
		// name and date, with no "Yesterday" label.
		assertEquals("Next " + plain.format(inAWeek), Utils.getNearDayStatus(inAWeek));
		Date inTwoWeeks = fromToday(14, 9);
		assertEquals(plain.format(inTwoWeeks), Utils.getNearDayStatus(inTwoWeeks));
		Date yesterday = fromToday(-1, 9);
		assertEquals(plain.format(yesterday), Utils.getNearDayStatus(yesterday));
	}

	@Test
	public void diaryDateIsTodayOnlyForTodaysDate() {
		SimpleDateFormat ddMMyyyy = new SimpleDateFormat("dd/MM/yyyy");
		// Input is in dd/MM/yyyy. Only today's date becomes "Today"; any other date, or text that
		// cannot be parsed, comes back unchanged.
		assertEquals("Today", Utils.getDiaryDate(ddMMyyyy.format(new Date())));
		String yesterday = ddMMyyyy.format(fromToday(-1, 12));
		assertEquals(yesterday, Utils.getDiaryDate(yesterday));
		assertEquals("someday", Utils.getDiaryDate("someday"));
	}

	@Test
	public void dueDatePassedOnlyBeforeToday() {
		Date wed = day(2026, 6, 17);
		// A due date counts as passed only before local midnight of the given day. 23:59:59 on the
		// day before counts, midnight itself does not, and empty, null or unparseable input gives
		// false.
		assertTrue(Utils.isDueDatePassed(wed, "2026-06-16T23:59:59"));
		assertFalse(Utils.isDueDatePassed(wed, "2026-06-17T00:00:00"));
		assertFalse(Utils.isDueDatePassed(wed, iso(2026, 6, 18)));
		assertFalse(Utils.isDueDatePassed(wed, ""));
		assertFalse(Utils.isDueDatePassed(wed, null));
		assertFalse(Utils.isDueDatePassed(wed, "yesterday"));
	}
}
