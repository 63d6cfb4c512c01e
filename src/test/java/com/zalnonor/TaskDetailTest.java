/*
 * Exercises TaskDetail: what it shows for a task, how the submit button's label picks the action,
 * how a status change reaches the site or waits offline, and how an upcoming lesson leads back to
 * Home's diary. open selects Home's tasks tab, finds the row whose message matches and clicks it,
 * then returns the TaskDetail that the click started. Other tests build the detail straight from
 * an intent that carries a PojoTaskRow under TaskRow, or a task id under extra_name1 for the
 * notification path.
 */
package com.zalnonor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.ixbedex.Utils;
import com.zalnonor.constantclass.ConstantCodes;
import com.zalnonor.myapplication.MyApplication;

import java.text.SimpleDateFormat;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import pojo.PojoTaskRow;

/** The task detail, its done or still-to-do choice and its answers. */
public class TaskDetailTest extends AppTestBase {

	/** Opens the task with this text from the tasks tab, as a tap does. */
	private TaskDetail open(Home home, String message) {
		// Tab 1 is the tasks list.
		home.getActionBar().setSelectedNavigationItem(1);
		ListView tasks = (ListView) HomeTest.tab(home, 1).getView().findViewById(R.id.listView1);
		int position = 0;
		// The loop has no bound, so the message must be in the list.
		while (!message.equals(((PojoTaskRow) tasks.getAdapter().getItem(position)).getMsg())) {
			position++;
		}
		shadowOf(tasks).performItemClick(position);
		return opened(home, TaskDetail.class);
	}

	private static String text(TaskDetail detail, int id) {
		return ((TextView) detail.findViewById(id)).getText().toString();
	}

	@Test
	public void detailShowsTheTaskAndMarksItDone() throws Exception {
		Home home = home();
		TaskDetail detail = open(home, "Write a paragraph about Roman roads");
		assertEquals("History", text(detail, R.id.txtSubject));
		assertEquals("Mrs Patel", text(detail, R.id.txtName));
		// This task's due text starts with "Tomorrow ".
		assertTrue(text(detail, R.id.txt_due), text(detail, R.id.txt_due).startsWith("Tomorrow "));
		assertEquals("Write a paragraph about Roman roads", text(detail, R.id.txt_detail));
		assertTrue(((ListView) detail.findViewById(R.id.lst_upcoming_lesson_1)).getAdapter().getCount() > 0);
		assertEquals("Mark as done", text(detail, R.id.btnSubmitWork));

		// "Mark as done" sends the complete status; once idle the detail has closed and the site
		// lists notice 104 as complete.
		detail.findViewById(R.id.btnSubmitWork).performClick();
		idle();
		assertTrue(detail.isFinishing());
		assertTrue(siteTasks().matches("(?s).*<notice id=\"104\"[^>]*test_status=\"complete\".*"));
		// The tasks tab heard of the change and reloaded from the site.
		assertEquals(6, ((ListView) HomeTest.tab(home, 1).getView().findViewById(R.id.listView1)).getAdapter().getCount());
	}

	@Test
	public void aNotificationOpensItsTaskAndEachNewTaskShowsItsViews() throws Exception {
		Home home = home();
		MyApplication.id = "104";
		// A notification passes the task id both in MyApplication.id and as extra_name1, and the
		// detail looks the task up from it.
		TaskDetail pushed = Robolectric.buildActivity(TaskDetail.class, new Intent(app, TaskDetail.class).putExtra("extra_name1", "104")).setup().get();
		assertEquals("Write a paragraph about Roman roads", text(pushed, R.id.txt_detail));
		assertEquals("Mark as done", text(pushed, R.id.btnSubmitWork));

		TaskDetail detail = open(home, "Write a paragraph about Roman roads");
		Intent task = detail.getIntent();
		PojoTaskRow archived = new PojoTaskRow();
		archived.setType("onlinetask");
		archived.setNotice_archived("yes");
		// An archived row hides the sender and the button; giving the first intent again shows
		// them again, so each new intent resets those views.
		detail.onNewIntent(new Intent().putExtra("TaskRow", archived));
		assertEquals(View.GONE, detail.findViewById(R.id.txtName).getVisibility());
		assertEquals(View.GONE, detail.findViewById(R.id.btnSubmitWork).getVisibility());
		detail.onNewIntent(task);
		assertEquals(View.VISIBLE, detail.findViewById(R.id.txtName).getVisibility());
		assertEquals(View.VISIBLE, detail.findViewById(R.id.btnSubmitWork).getVisibility());
		assertEquals("Mrs Patel", text(detail, R.id.txtName));
	}

	@Test
	public void buttonTextChoosesTheActionAndOnly200Succeeds() throws Exception {
		signIn();
		PojoTaskRow done = new PojoTaskRow();
		done.setId("102");
		done.setType("offlinetask");
		done.setTest_status("complete");
		done.setNotice_archived("no");
		Intent intent = new Intent(app, TaskDetail.class).putExtra("TaskRow", done);

		// The site refuses a revoked secret, so the click ends in an alert and the detail stays
		// open.
		ConstantCodes.APPLICATION_TOKEN_SECRET = "revoked";
		TaskDetail detail = Robolectric.buildActivity(TaskDetail.class, intent).setup().get();
		// A completed task is labelled "Mark as still to do", and clicking it sends the waiting
		// status.
		assertEquals("Mark as still to do", text(detail, R.id.btnSubmitWork));
		detail.findViewById(R.id.btnSubmitWork).performClick();
		idle();
		assertEquals("Are the correct authentication parameters sent with the request?", alertMessage());
		assertFalse(detail.isFinishing());

		// signIn returns the new secret, and the queued row is later checked against it.
		String secret = signIn();
		detail.findViewById(R.id.btnSubmitWork).performClick();
		idle();
		assertTrue(alertMessage(), detail.isFinishing());
		assertTrue(siteTasks().matches("(?s).*<notice id=\"102\"[^>]*test_status=\"waiting\".*"));

		// Offline, the change waits in TaskStatus with what it needs to be sent later.
		offline();
		detail = Robolectric.buildActivity(TaskDetail.class, intent).setup().get();
		((Button) detail.findViewById(R.id.btnSubmitWork)).setText("Mark as done");
		detail.findViewById(R.id.btnSubmitWork).performClick();
		assertEquals(app.getString(R.string.offlineupdate), alertMessage());
		// The queued row holds the secret in column 1, the task id in 3, the action in 4 and the
		// base address in 5.
		android.database.Cursor queued = dbHelper().getTaskStatus(db);
		queued.moveToFirst();
		assertEquals(secret, queued.getString(1));
		assertEquals("102", queued.getString(3));
		assertEquals("done", queued.getString(4));
		assertEquals(BASE_URL, queued.getString(5));
		queued.close();
		// The positive button of the offline alert closes the detail.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(detail.isFinishing());
	}

	@Test
	public void onlineTaskOpensTheSiteAndAnUpcomingLessonTheDiary() throws Exception {
		Home home = home();
		TaskDetail detail = open(home, "Do the forces quiz online");
		// An online task is submitted in the browser, through a getsession address whose prelogin
		// is the task's link, URL-encoded.
		assertEquals("Submit work online", text(detail, R.id.btnSubmitWork));
		detail.findViewById(R.id.btnSubmitWork).performClick();
		Intent browser = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(BASE_URL + "/login/api/getsession?ffauth_secret=" + ConstantCodes.APPLICATION_TOKEN_SECRET + "&ffauth_device_id="
				+ DEVICE_ID + "&prelogin=/page.aspx%3Fid%3D12", browser.getDataString());

		ListView lessons = (ListView) detail.findViewById(R.id.lst_upcoming_lesson_1);
		// The first upcoming lesson's start, in Utils.fullDateFormat, is kept to find the day the
		// diary should show.
		String lessonStart = (String) detail.taskUpcommingList.get(0);
		// Tapping a lesson closes the detail and moves Home to the diary tab, 0.
		shadowOf(lessons).performItemClick(0);
		assertTrue(detail.isFinishing());
		assertEquals(0, home.getActionBar().getSelectedNavigationIndex());
		// After a pause and resume, Home shows the lesson's day as its subtitle in dd/MM/yyyy and
		// lists that lesson.
		homeController.pause().resume();
		String day = new SimpleDateFormat("dd/MM/yyyy").format(Utils.fullDateFormat.parse(lessonStart));
		assertEquals(day, HomeTest.subtitle(home));
		android.widget.ListAdapter diary = HomeTest.list(home, 0, R.id.lstDiary);
		boolean shown = false;
		for (int i = 0; i < diary.getCount(); i++) {
			shown |= lessonStart.equals(((pojo.PojoEvents) diary.getItem(i)).getIsostartdate());
		}
		assertTrue(shown);
	}
}
