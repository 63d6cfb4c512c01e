/*
 * Runs Home after sign-in and checks its three tabs, each reached through the fragment the pager
 * tagged for its position. The first test varies the stored last-update time, the offline-changes
 * flag and the network to show when Home downloads tasks and diary. The others read the diary,
 * tasks and bookmarks lists through their adapters and press the tabs' buttons and filter
 * dialogue. The last covers the settings screen's task order, feedback mail and logout, which
 * empties the tables, the kept screens and the secret on the site.
 */
package com.zalnonor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixbedex.Utils;
import com.zalnonor.constantclass.ConstantCodes;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import pojo.PojoEvents;
import pojo.PojoTaskRow;

/** Home's download, its three tabs and the settings. */
public class HomeTest extends AppTestBase {

	static Fragment tab(Home home, int position) {
		// Tabs are found by the tag "tabs:" + pager id + ":" + position, so position 1 is the
		// tasks tab.
		return home.getFragmentManager().findFragmentByTag("tabs:" + R.id.pager + ":" + position);
	}

	static ListAdapter list(Home home, int position, int listId) {
		return ((ListView) tab(home, position).getView().findViewById(listId)).getAdapter();
	}

	static String subtitle(Home home) {
		return ((TextView) home.getActionBar().getCustomView().findViewById(R.id.txtSubTitle)).getText().toString();
	}

	@Test
	public void homeDownloadsTheDiaryOnlyWhenAWeekOldAndNothingOffline() throws Exception {
		home();
		assertTrue(count("Diary") > 0);
		assertEquals(9, count("Task"));
		assertEquals(9, count("Bookmark"));
		// The first download also stores the dashboard link and the time of the update.
		assertEquals(BASE_URL + "/dashboard", prefs.getString(app.getString(R.string.dash_boeard_url), null));
		long updated = prefs.getLong(app.getString(R.string.last_updated_time), 0);
		assertTrue(updated > 0);

		db.delete("Diary", null, null);
		db.delete("Task", null, null);
		Robolectric.buildActivity(Home.class).setup();
		idle();
		// A second Home inside the week downloads tasks again but leaves the emptied diary empty.
		assertEquals("diary fetched within the week", 0, count("Diary"));
		assertEquals(9, count("Task"));

		// After an offline upload with a stored time ahead of now: tasks only, then the flag clears.
		db.delete("Task", null, null);
		// 60000 ms puts the stored time a minute ahead of now.
		prefs.edit().putLong(app.getString(R.string.last_updated_time), System.currentTimeMillis() + 60000)
				.putBoolean(app.getString(R.string.isOfflineDataChnages), true).commit();
		Robolectric.buildActivity(Home.class).setup();
		idle();
		assertEquals(9, count("Task"));
		assertEquals(0, count("Diary"));
		assertFalse(prefs.getBoolean(app.getString(R.string.isOfflineDataChnages), true));

		db.delete("Task", null, null);
		prefs.edit().putLong(app.getString(R.string.last_updated_time), 0).commit();
		// With the time back at 0 but no network, nothing is downloaded, yet Home still builds all
		// three tabs.
		offline();
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		idle();
		assertEquals(0, count("Task"));
		assertEquals(3, home.getActionBar().getTabCount());
	}

	@Test
	public void diaryShowsTodaysLessonsAndAnotherDay() throws Exception {
		Home home = home();
		assertEquals("Diary", ((TextView) home.getActionBar().getCustomView().findViewById(R.id.txtTitle)).getText());
		assertEquals("Today", subtitle(home));
		ListAdapter lessons = list(home, 0, R.id.lstDiary);
		assertEquals(3, lessons.getCount());
		String[] subjects = { "Science", "Maths", "English" };
		for (int i = 0; i < 3; i++) {
			PojoEvents lesson = (PojoEvents) lessons.getItem(i);
			assertEquals(subjects[i], lesson.getSubject());
			// Each lesson's colour is the one getSubjectId gives its subject; a subject without
			// one, Art here, gets getCircleColor(-1).
			assertEquals(DiaryActivity.getSubjectId(subjects[i]), lesson.getColor());
		}
		assertTrue("each subject its own colour", ((PojoEvents) lessons.getItem(0)).getColor() != ((PojoEvents) lessons.getItem(1)).getColor());
		assertEquals(BaseActivity.getCircleColor(-1), DiaryActivity.getSubjectId("Art"));

		// The teacher's picture arrives from the site.
		View row = lessons.getView(0, null, new ListView(home));
		ImageView picture = (ImageView) row.findViewById(R.id.imgLogo);
		// Polls up to 100 times at 20 ms, about two seconds, running the main looper between tries
		// so a loaded picture can be set.
		for (int i = 0; i < 100 && picture.getDrawable() == null; i++) {
			Thread.sleep(20);
			idle();
		}
		assertNotNull(picture.getDrawable());

		// Another day, picked in the diary.
		tab(home, 0).getView().findViewById(R.id.txtDiaryDate).performClick();
		home.getFragmentManager().executePendingTransactions();
		Calendar day = Calendar.getInstance();
		// Adds at least one day, so on a Monday this picks the Monday a week on.
		do {
			day.add(Calendar.DATE, 1);
		} while (day.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY);
		((PickersDatePickerFragment) home.getFragmentManager().findFragmentByTag("DiaryDatePicker")).onDateSet(null, day.get(Calendar.YEAR),
				day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		// The subtitle turns from Today into the picked date as dd/MM/yyyy.
		assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(day.getTime()), subtitle(home));
		assertEquals(3, list(home, 0, R.id.lstDiary).getCount());
		assertEquals("Maths", ((PojoEvents) list(home, 0, R.id.lstDiary).getItem(0)).getSubject());
	}

	@Test
	public void tasksTabGroupsFiltersAndShowsCompleted() throws Exception {
		Home home = home();
		home.getActionBar().setSelectedNavigationItem(1);
		assertEquals("All Tasks", subtitle(home));
		ListAdapter tasks = list(home, 1, R.id.listView1);
		// Nine tasks were downloaded; the list shows the seven not yet done, the first row opening
		// its section.
		assertEquals("the seven still to do", 7, tasks.getCount());
		PojoTaskRow first = (PojoTaskRow) tasks.getItem(0);
		assertEquals("DUE YESTERDAY", first.getTaskStatus());
		assertTrue(first.isDisplaySetcionTask());
		assertEquals("NO DUE DATE", ((PojoTaskRow) tasks.getItem(6)).getTaskStatus());

		TaskActivity taskTab = (TaskActivity) tab(home, 1);
		// btn_Subject brings completed tasks into the list, nine shown, and a second click turns
		// it back.
		taskTab.getView().findViewById(R.id.btn_Subject).performClick();
		idle();
		assertEquals("completed ones too", 9, list(home, 1, R.id.listView1).getCount());
		taskTab.getView().findViewById(R.id.btn_Subject).performClick();
		idle();

		// The subject filter: personal tasks, then one subject.
		taskTab.getView().findViewById(R.id.btn_filter).performClick();
		home.getFragmentManager().executePendingTransactions();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListView subjects = (ListView) dialog.findViewById(R.id.listView1);
		assertEquals("Personal Task", ((pojo.PojoAddtask) subjects.getAdapter().getItem(1)).getSubject());
		// Item 1 is Personal Task; choosing it sets the subtitle to Personal Tasks and leaves the
		// one personal task.
		shadowOf(subjects).performItemClick(1);
		idle();
		assertEquals("Personal Tasks", subtitle(home));
		tasks = list(home, 1, R.id.listView1);
		assertEquals(1, tasks.getCount());
		assertEquals("Pack PE kit", ((PojoTaskRow) tasks.getItem(0)).getMsg());

		taskTab.getView().findViewById(R.id.btn_filter).performClick();
		home.getFragmentManager().executePendingTransactions();
		subjects = (ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.listView1);
		// The Maths entry's place depends on the downloaded subjects, so it is searched for from 2
		// on; the filter then keeps its two tasks.
		int maths = 2;
		while (!"Maths".equals(((pojo.PojoAddtask) subjects.getAdapter().getItem(maths)).getSubject())) {
			maths++;
		}
		shadowOf(subjects).performItemClick(maths);
		idle();
		tasks = list(home, 1, R.id.listView1);
		assertEquals(2, tasks.getCount());
		for (int i = 0; i < tasks.getCount(); i++) {
			assertEquals("Maths", ((PojoTaskRow) tasks.getItem(i)).getSubject());
		}

		// A change that comes back reloads the whole list from the site.
		db.delete("Task", null, null);
		// With the table emptied, a change report of true reloads all nine from the site, and the
		// list again shows seven.
		taskTab.onDataChange(true);
		idle();
		assertEquals(9, count("Task"));
		assertEquals(7, list(home, 1, R.id.listView1).getCount());

		// The open filter dialogue is made again after a rotation and still filters the tab.
		taskTab.getView().findViewById(R.id.btn_filter).performClick();
		home.getFragmentManager().executePendingTransactions();
		// recreate() plays a rotation; the dialogue found afterwards is the one Home made again,
		// and choosing Personal Task still filters the new tab.
		home = homeController.recreate().get();
		idle();
		subjects = (ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.listView1);
		shadowOf(subjects).performItemClick(1);
		idle();
		assertEquals(1, list(home, 1, R.id.listView1).getCount());
	}

	@Test
	public void bookmarksTabListsBothKindsAndTheDashboard() throws Exception {
		Home home = home();
		home.getActionBar().setSelectedNavigationItem(2);
		ListView links = (ListView) tab(home, 2).getView().findViewById(R.id.lstBookmarks);
		StringBuilder titles = new StringBuilder();
		for (int i = 0; i < links.getAdapter().getCount(); i++) {
			titles.append(((pojo.PojoBookmarks) links.getAdapter().getItem(i)).getTitle()).append('|');
		}
		// Dashboard first, then each heading followed by its links; the headings are rows of the
		// same list.
		assertEquals("Dashboard|Personal Bookmarks|School library|Lunch menu|Clubs and activities|Recommended Links|"
				+ "Revision guide|Exam timetable|Reading list|Maths help videos|Science fair|", titles.toString());
		// Row 2 is the first personal link, opened in a browser by ACTION_VIEW on its site
		// address.
		shadowOf(links).performItemClick(2);
		Intent browser = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(BASE_URL + "/links/1", browser.getDataString());
		// Row 0 opens the dashboard link stored by the download.
		shadowOf(links).performItemClick(0);
		assertEquals(BASE_URL + "/dashboard", shadowOf(home).getNextStartedActivity().getDataString());
	}

	@Test
	public void settingsOrderTasksSendFeedbackAndLogOut() throws Exception {
		Home home = home();
		home.getActionBar().setSelectedNavigationItem(1);
		ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
		SettingsActivity settings = controller.get();
		settings.findViewById(R.id.txt_setdate).performClick();
		// Tapping the set-date option stores false under TASK_DUE_DATE; back on Home the tasks tab
		// regroups, its first header now starting SET.
		assertFalse(prefs.getBoolean(SettingsActivity.TASK_DUE_DATE, true));
		settings.onBackPressed();
		idle();
		PojoTaskRow first = (PojoTaskRow) list(home, 1, R.id.listView1).getItem(0);
		assertTrue(first.getTaskStatus(), first.getTaskStatus().startsWith("SET "));

		settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		settings.findViewById(R.id.txt_send_Feedback).performClick();
		Intent mail = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertTrue(mail.getDataString().startsWith("mailto:"));

		// A screen that has finished is let go when the next one is kept, and logout lets go of all.
		java.lang.reflect.Field field = com.zalnonor.myapplication.MyApplication.class.getDeclaredField("stack");
		// MyApplication keeps open screens in a private list named stack, read here by reflection.
		field.setAccessible(true);
		java.util.List<?> stack = (java.util.List<?>) field.get(app);
		Intent task = new Intent(app, TaskDetail.class).putExtra("TaskRow", new PojoTaskRow());
		Robolectric.buildActivity(TaskDetail.class, task).setup().get().finish();
		TaskDetail open = Robolectric.buildActivity(TaskDetail.class, task).setup().get();
		// The finished TaskDetail was dropped when the second one was kept; the settings screens
		// are not in the list.
		assertEquals(java.util.Arrays.asList(home, open), stack);

		// The secret is kept before logout so it can be tried against the site afterwards.
		String secret = ConstantCodes.APPLICATION_TOKEN_SECRET;
		settings.findViewById(R.id.txt_logout).performClick();
		// Logout asks first; the dialogue's positive button confirms it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// isUserLoggedOut goes from the 1 signIn stored to 2, and the stored secret is removed.
		assertEquals(2, prefs.getInt(app.getString(R.string.isUserLoggedOut), 0));
		assertEquals(null, prefs.getString(app.getString(R.string.app_token_secret), null));
		assertEquals(0, count("Task") + count("Diary") + count("Bookmark"));
		assertEquals(SchoolCodeActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		// Every kept screen is finishing and the list is empty.
		assertTrue(home.isFinishing() && open.isFinishing());
		assertTrue(stack.isEmpty());
		HttpURLConnection tasks = (HttpURLConnection) new URL(BASE_URL + "/tasks/personal.xml?ffauth_device_id=" + DEVICE_ID
				+ "&ffauth_secret=" + secret).openConnection();
		assertEquals("the secret is revoked on the site", 403, tasks.getResponseCode());
	}
}
