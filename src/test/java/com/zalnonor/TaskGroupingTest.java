/*
 * Checks how Home's tasks tab orders the stored Task rows, which rows carry a status header and
 * what subject each one shows. mathsLesson adds a Diary row for the Maths group before each test.
 * task writes a Task row with every column blank except the ones a case needs, with its dates
 * counted from today. shownRows opens Home offline, so that only stored rows are used, and writes
 * out each adapter row as its id, its header or "-", and its subject, with a "?" when that subject
 * is not a real one.
 */
package com.zalnonor;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.Cursor;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import pojo.PojoTaskRow;

/** The task list's status headers and subjects, as Home shows them from the stored tasks. */
public class TaskGroupingTest extends AppTestBase {

	@Before
	public void mathsLesson() {
		ContentValues diary = new ContentValues();
		diary.put("subject", "Maths");
		diary.put("crole", "chairperson");
		diary.put("cguid", "teacher-1");
		diary.put("cname", "Mr Smith");
		diary.put("sguid", "group-1");
		// Tasks whose pseudo_to_guid is group-1 get the subject Maths from this row; a group with
		// no diary row falls back to the sender's name.
		diary.put("date", "01/01/2000");
		db.insert("Diary", null, diary);
	}

	/** Today plus the given days at the given hour, as the site writes dates; "" for none. */
	private static String day(Integer days, int hour) {
		// A null day count gives an empty date, which the list treats as no date.
		if (days == null) {
			return "";
		}
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, days);
		c.set(Calendar.HOUR_OF_DAY, hour);
		// Dates are written in the same pattern the site uses.
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(c.getTime());
	}

	private void task(String id, Integer due, Integer start, int hour, String to, String pseudoTo, String self) {
		ContentValues row = new ContentValues();
		// LIMIT 0 gives the column names without any rows, so every column can be set to "" and
		// none is left null.
		Cursor columns = db.rawQuery("SELECT * FROM Task LIMIT 0", null);
		for (String column : columns.getColumnNames()) {
			row.put(column, "");
		}
		columns.close();
		row.put("id", id);
		row.put("isoduedate", day(due, hour));
		row.put("isostartdate", day(start, hour));
		row.put("test_status", "waiting");
		row.put("notice_archived", "no");
		row.put("type", "offlinetask");
		row.put("from_person", "Mr Brown");
		row.put("to_person", to);
		row.put("pseudo_to_guid", pseudoTo);
		row.put("senttoself", self);
		row.put("msg", "task " + id);
		db.insert("Task", null, row);
	}

	/** The tasks page's rows: id, then the header it carries or "-", then the subject shown and whether it is one. */
	private String shownRows() {
		// Offline, Home lists what is stored instead of fetching from the site.
		offline();
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		idle();
		// The tasks page is found through its tag, built from the pager id and tab index 1.
		ListView list = (ListView) home.getFragmentManager().findFragmentByTag("tabs:" + R.id.pager + ":1").getView()
				.findViewById(R.id.listView1);
		ListAdapter adapter = list.getAdapter();
		StringBuilder shown = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++) {
			PojoTaskRow row = (PojoTaskRow) adapter.getItem(i);
			shown.append(i == 0 ? "" : ", ").append(row.getId()).append(" ").append(row.isDisplaySetcionTask() ? row.getTaskStatus() : "-")
					.append(" ").append(row.getSubject()).append(row.isSubject() ? "" : "?");
		}
		return shown.toString();
	}

	@Test
	public void headersFollowTheDueDateAndUndatedTasksComeLast() {
		// group-9 has no diary row, so it shows the sender with "?"; a self-sent task shows
		// "Personal Task".
		task("none1", null, -4, 9, "10A", "", "no");
		task("tomorrow", 1, -2, 9, "10A", "group-9", "no");
		task("today2", 0, -1, 15, "You", "", "yes");
		task("yesterday", -1, -3, 9, "10A", "group-1", "no");
		task("today1", 0, -5, 9, "10A", "group-1", "no");
		task("none2", null, null, 9, "10A", "", "no");
		// Rows sort by due date with undated ones last, and only the first row of each group
		// carries the header. The replaceAll gives both undated rows the same id, so the check
		// holds whichever of them comes first.
		assertEquals("yesterday DUE YESTERDAY Maths, today1 DUE TODAY Maths, today2 - Personal Task, tomorrow DUE TOMORROW Mr Brown?, "
				+ "none NO DUE DATE Mr Brown?, none - Mr Brown?", shownRows().replaceAll("none\\d", "none"));
	}

	@Test
	public void withTheSetDatePreferenceHeadersFollowTheSetDate() {
		// Turning TASK_DUE_DATE off groups and sorts by the start date instead.
		prefs.edit().putBoolean(SettingsActivity.TASK_DUE_DATE, false).commit();
		task("unset", 0, null, 9, "10A", "group-1", "no");
		task("today", null, 0, 9, "10A", "group-1", "no");
		task("yesterday2", -1, -1, 11, "10A", "group-1", "no");
		// Both tasks start yesterday, so their hours decide the order: 8 before 11. Their due
		// dates play no part here.
		task("yesterday1", 1, -1, 8, "10A", "group-1", "no");
		assertEquals("yesterday1 SET YESTERDAY Maths, yesterday2 - Maths, today SET TODAY Maths, unset NO SET DATE Maths", shownRows());
	}
}
