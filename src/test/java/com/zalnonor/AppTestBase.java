package com.zalnonor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.zalnonor.constantclass.ConstantCodes;
import com.zalnonor.database.DBHelper;
import com.zalnonor.myapplication.MyApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import phone.PhoneRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import schoolsite.Browser;
import schoolsite.SchoolSite;

/**
 * The phone for the tests: the app as Robolectric starts it (MyApplication first), the school
 * site stand-in as the network, and AsyncTasks that run their background part at once and hand
 * their result to the main looper, which idle() lets run.
 */
@RunWith(PhoneRunner.class)
public abstract class AppTestBase {

	static final String DEVICE_ID = "device-42";
	static final String BASE_URL = "https://appgateway.example:443";

	protected Application app;
	protected SharedPreferences prefs;
	protected SQLiteDatabase db;
	protected ActivityController<Home> homeController;

	@Before
	public void startPhone() {
		SchoolSite.start();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		app = RuntimeEnvironment.getApplication();
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(DEVICE_ID);
		prefs = app.getSharedPreferences(app.getString(R.string.app_name), Context.MODE_PRIVATE);
		db = SQLiteDatabase.openDatabase(MyApplication.DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);
		BaseActivity.isApplicationVisible = false;
		DiaryActivity.isFromTaskDetail = false;
		// The app keeps these in static fields, which outlive a test in Robolectric's sandbox but
		// not a phone's process.
		DiaryActivity.taskDate = null;
		Home.diarysubtitle = "Today";
		Home.tasksubtitle = "All Tasks";
		TaskDetail.changeListner = null;
		AddNewTaskActivity.changeListner = null;
		GCMIntentService.type = null;
		GCMIntentService.extra = null;
	}

	@After
	public void closeDatabase() {
		db.close();
	}

	/** Signs in on the site as the login screen does and keeps what it keeps; gives the secret. */
	protected String signIn() throws Exception {
		String next = Browser.signIn(BASE_URL + "/login/api/loginui?ffauth_device_id=" + DEVICE_ID
				+ "&push_registration_id=push-1&app_id=android_tasks", "pupil", "planner");
		String secret = Uri.parse(next).getQueryParameter("ffauth_secret");
		prefs.edit().putString(app.getString(R.string.baseurl), BASE_URL).putString(app.getString(R.string.app_token_secret), secret)
				.putString(app.getString(R.string.device_id), DEVICE_ID).putString(app.getString(R.string.registration_id), "push-1")
				.putInt(app.getString(R.string.isUserLoggedOut), 1).commit();
		ConstantCodes.BASE_URL = BASE_URL;
		ConstantCodes.APPLICATION_TOKEN_SECRET = secret;
		ConstantCodes.DEVICE_ID = DEVICE_ID;
		ConstantCodes.PUSH_REGISTRATION_ID = "push-1";
		return secret;
	}

	/** Home after sign-in, with its first download done. */
	protected Home home() throws Exception {
		signIn();
		homeController = Robolectric.buildActivity(Home.class).setup();
		idle();
		return homeController.get();
	}

	protected void offline() {
		ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
		for (int type : new int[] { ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE }) {
			connectivity.setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0, true,
					NetworkInfo.State.DISCONNECTED));
		}
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static String alertMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? null : shadowOf(dialog).getMessage().toString();
	}

	/** Opens the activity that the given one started, as Android would. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T opened(Activity from, Class<T> expected) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		org.junit.Assert.assertNotNull("nothing was started", intent);
		org.junit.Assert.assertEquals(expected.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(expected, intent).setup().get();
	}

	/** The site's task feed now, as the app would download it. */
	protected static String siteTasks() throws Exception {
		try (java.io.InputStream in = new java.net.URL(BASE_URL + "/tasks/personal.xml?ffauth_device_id=" + DEVICE_ID + "&ffauth_secret="
				+ ConstantCodes.APPLICATION_TOKEN_SECRET).openStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	protected long count(String table) {
		return android.database.DatabaseUtils.queryNumEntries(db, table);
	}

	protected DBHelper dbHelper() {
		return new DBHelper(app);
	}
}
