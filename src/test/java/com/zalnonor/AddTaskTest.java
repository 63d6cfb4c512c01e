/*
 * Drives the add-task screen as a user would and checks where each saved task ends up. The helpers
 * pick a subject in the spinner, type the text, press the save menu item and set dates through the
 * picker fragment, with idle() after each step so posted work lands before the checks. The first
 * test saves while signed in, which reaches the site and reloads the tasks tab, then saves
 * offline, which queues a row instead. The second shows each refused input, and that nothing was
 * sent or queued.
 */
package com.zalnonor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;

import pojo.PojoAddtask;

/** Adding a task, online or queued offline, and the checks before it is sent. */
public class AddTaskTest extends AppTestBase {

	private static void fill(AddNewTaskActivity add, String subject, String text) {
		Spinner subjects = (Spinner) add.findViewById(R.id.spnSubject);
		int position = 0;
		// Steps through the spinner's items until the subject matches, so the name must be in the
		// list; the loop has no end check of its own.
		while (!subject.equals(((PojoAddtask) subjects.getAdapter().getItem(position)).getSubject())) {
			position++;
		}
		subjects.setSelection(position);
		idle();
		((EditText) add.findViewById(R.id.edtTaskDescription)).setText(text);
	}

	private static void save(AddNewTaskActivity add) {
		shadowOf(add).clickMenuItem(1);
		idle();
	}

	/** Picks a day in the set (or due) date picker, as the user does. */
	private static void pick(AddNewTaskActivity add, int viewId, int daysFromToday) {
		add.findViewById(viewId).performClick();
		// Adds the picker fragment now, so the tag lookup below finds it.
		add.getFragmentManager().executePendingTransactions();
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DATE, daysFromToday);
		((PickersDatePickerFragment) add.getFragmentManager().findFragmentByTag(
				AddNewTaskActivity.class.getName() + "@" + AddNewTaskActivity.class.hashCode()))
				.onDateSet(null, day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
	}

	@Test
	public void addsATaskOnlineOrQueuesItOffline() throws Exception {
		Home home = home();
		home.getActionBar().setSelectedNavigationItem(1);
		HomeTest.tab(home, 1).getView().findViewById(R.id.btn_Add_Task).performClick();
		AddNewTaskActivity add = opened(home, AddNewTaskActivity.class);
		fill(add, "Maths", "Learn the seven times table");
		save(add);
		assertEquals(app.getString(R.string.addtask), alertMessage());
		assertTrue(siteTasks().matches("(?s).*to=\"10A Maths\"[^>]*><message>Learn the seven times table</message>.*"));
		// Home's first download held nine tasks; the reload after saving brings ten.
		assertEquals("the tasks tab reloaded from the site", 10, count("Task"));

		offline();
		add = Robolectric.buildActivity(AddNewTaskActivity.class).setup().get();
		fill(add, "Personal Task", "Tidy my desk");
		save(add);
		assertEquals(app.getString(R.string.offlineupdate), alertMessage());
		Cursor queued = dbHelper().getOfflineTask(db);
		assertTrue(queued.moveToFirst());
		assertEquals("Personal Task", queued.getString(2));
		assertEquals("Tidy my desk", queued.getString(5));
		assertEquals("Personal Task", queued.getString(6));
		assertEquals(BASE_URL, queued.getString(10));
		queued.close();
	}

	@Test
	public void refusesAnEmptyTextNoSubjectAndADueDateBeforeToday() throws Exception {
		signIn();
		AddNewTaskActivity add = Robolectric.buildActivity(AddNewTaskActivity.class).setup().get();
		fill(add, "Personal Task", "  ");
		save(add);
		assertEquals("Please enter a description for the task.", alertMessage());

		fill(add, "Choose a subject", "Revise for the test");
		save(add);
		assertEquals("Please choose a subject.", alertMessage());

		fill(add, "Personal Task", "Revise for the test");
		pick(add, R.id.txtSetDate, -2);
		// A due date three days back against a set date two days back is refused as soon as it is
		// picked.
		pick(add, R.id.txtdueDate, -3);
		assertEquals("Due date should not be less than set date", alertMessage());
		// Yesterday's due date is then refused only on save.
		pick(add, R.id.txtdueDate, -1);
		save(add);
		assertEquals("Set date should not be greater than due date", alertMessage());
		assertEquals(0, count("offlinetask"));
		assertTrue(siteTasks().indexOf("Revise for the test") < 0);
	}
}
