/*
 * Settings screen that stores which date tasks use, due date or set date, as two opposite booleans
 * in the app's shared preferences, and keeps the two radio buttons exclusive. Tapping feedback
 * opens an email composer. On back, if any date option was tapped, a static ChangeListner set by
 * another screen gets onDataChange(false). Logout asks for confirmation, then LogOut calls the
 * server's delete-token endpoint with ConstantCodes values. Afterwards it clears preferences,
 * static state, the Bookmark, Task and Diary tables and session cookies, then returns to
 * SchoolCodeActivity.
 */
package com.zalnonor;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ixbedex.ChangeListner;
import com.zalnonor.constantclass.ConstantCodes;
import com.zalnonor.database.DBHelper;
import com.zalnonor.myapplication.MyApplication;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class SettingsActivity extends Activity implements View.OnClickListener {
	private RadioButton chkDueDate, chkSetDate;
	private TextView txtSetdate, txtDuedate, txtLogout, txtFeddBack;
	/**
	 * Preference keys; every date branch in onClick writes them as opposite values.
	 */
	public static String TASK_DUE_DATE = "taskduedate";
	public static String TASK_SET_DATE = "tasksetdate";
	/**
	 * Set by any date tap, even one that leaves the choice unchanged.
	 */
	boolean isDataChange;
	/** Shared preference variables. */
	private SharedPreferences MyPrefs;
	private SharedPreferences.Editor MyEditor;
	private ActionBar mActionBar;
	/**
	 * Static, so a listener set before this activity is created is used here; it stays until
	 * replaced.
	 */
	private static ChangeListner changeListner;

	public static void setChangeListner(ChangeListner changeListner) {
		SettingsActivity.changeListner = changeListner;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_screen);
		intiComponent();
		addListner();
		CookieSyncManager.createInstance(this);
		mActionBar = getActionBar();
		// This colour is replaced by the drawable set below; only the later background is visible.
		mActionBar.setBackgroundDrawable(new ColorDrawable(getResources()
				.getColor(R.color.blue)));
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setHomeButtonEnabled(true);
		mActionBar.setTitle("Settings");
		Drawable d = getResources().getDrawable(
				R.drawable.bg_bottom_background);

		mActionBar.setBackgroundDrawable(d);

	}

	@Override
	public void onResume() {
		super.onResume();
		BaseActivity.isApplicationVisible = true;

	}

	@Override
	protected void onPause() {
		super.onPause();
		BaseActivity.isApplicationVisible = false;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every item returns true. Home acts as back, so the change listener runs the same way.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		}
		return true;
	}

	@Override
	public void onBackPressed() {
		// The listener is told only after the activity has begun finishing, and always with false.
		super.onBackPressed();
		if (changeListner != null && isDataChange) {
			changeListner.onDataChange(false);
		}
	}

	/**
	 * Initialize view.
	 */
	private void intiComponent() {

		/* Get shared preference instance. */
		MyPrefs = getSharedPreferences(getString(R.string.app_name),
				MODE_PRIVATE);
		MyEditor = MyPrefs.edit();
		// Defaults to true, so with nothing stored the due-date option is selected.
		boolean isDueDate = MyPrefs.getBoolean(TASK_DUE_DATE, true);

		chkDueDate = (RadioButton) findViewById(R.id.chk_duedate);
		chkSetDate = (RadioButton) findViewById(R.id.chk_setdate);

		txtDuedate = (TextView) findViewById(R.id.txt_duedate);
		txtSetdate = (TextView) findViewById(R.id.txt_setdate);

		if (isDueDate) {
			chkDueDate.setChecked(true);
			chkSetDate.setChecked(false);
		}
		else {
			chkDueDate.setChecked(false);
			chkSetDate.setChecked(true);
		}

		txtLogout = (TextView) findViewById(R.id.txt_logout);
		txtFeddBack = (TextView) findViewById(R.id.txt_send_Feedback);
	}

	/**
	 * Add listener to each view.
	 */

	private void addListner() {
		chkDueDate.setOnClickListener(this);
		chkSetDate.setOnClickListener(this);
		txtDuedate.setOnClickListener(this);
		txtSetdate.setOnClickListener(this);
		txtLogout.setOnClickListener(this);
		txtFeddBack.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		// Tapping the label checks its radio first, so this stores due date (TASK_DUE_DATE true,
		// TASK_SET_DATE false) and unchecks the other radio.
		case R.id.txt_duedate:
			isDataChange = true;
			chkDueDate.setChecked(true);
			if (chkDueDate.isChecked()) {
				MyEditor.putBoolean(TASK_DUE_DATE, true);
				MyEditor.putBoolean(TASK_SET_DATE, false);

				chkSetDate.setChecked(false);
			} else {
				MyEditor.putBoolean(TASK_DUE_DATE, false);
				MyEditor.putBoolean(TASK_SET_DATE, true);
				chkSetDate.setChecked(true);
			}
			MyEditor.commit();
			break;
		// A RadioButton click only ever checks it, so this normally stores due date. The other
		// button is unchecked by hand to keep the pair exclusive.
		case R.id.chk_duedate:
			isDataChange = true;
			if (chkDueDate.isChecked()) {
				MyEditor.putBoolean(TASK_DUE_DATE, true);
				MyEditor.putBoolean(TASK_SET_DATE, false);
				chkSetDate.setChecked(false);
			} else {
				MyEditor.putBoolean(TASK_DUE_DATE, false);
				MyEditor.putBoolean(TASK_SET_DATE, true);
				chkSetDate.setChecked(true);
			}
			MyEditor.commit();
			break;
		// Mirror of the due-date label: it forces set date checked, stores TASK_SET_DATE true and
		// TASK_DUE_DATE false, and unchecks due date.
		case R.id.txt_setdate:
			isDataChange = true;
			chkSetDate.setChecked(true);
			if (chkSetDate.isChecked()) {

				MyEditor.putBoolean(TASK_DUE_DATE, false);
				MyEditor.putBoolean(TASK_SET_DATE, true);
				chkDueDate.setChecked(false);
			} else {
				MyEditor.putBoolean(TASK_DUE_DATE, true);
				MyEditor.putBoolean(TASK_SET_DATE, false);
				chkDueDate.setChecked(true);
			}
			MyEditor.commit();
			break;
		case R.id.chk_setdate:
			isDataChange = true;
			if (chkSetDate.isChecked()) {
				MyEditor.putBoolean(TASK_DUE_DATE, false);
				MyEditor.putBoolean(TASK_SET_DATE, true);
				chkDueDate.setChecked(false);
			} else {
				MyEditor.putBoolean(TASK_DUE_DATE, true);
				MyEditor.putBoolean(TASK_SET_DATE, false);
				chkDueDate.setChecked(true);
			}
			MyEditor.commit();
			break;
		case R.id.txt_send_Feedback:

			// Uri.encode percent-encodes the subject and body. The body opens with blank lines for
			// the user's text, followed by manufacturer, model and OS release. With no app
			// handling mailto, startActivity throws ActivityNotFoundException.
			String uriText = "mailto:" + "feedback@planner.example"
					+ "?subject="
					+ Uri.encode("Student Planner Feedback From Android")
					+ "&body="
					+ Uri.encode("\n\n\n\n\n\n\n\n\n\n\n"
							+ "Model Number: " + Build.MANUFACTURER + " "
							+ Build.MODEL + "\n" + "Firmware Version: "
							+ Build.VERSION.RELEASE);

			Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(uriText));
			startActivity(intent);
			break;
		case R.id.txt_logout:
			alertLogout();

			break;

		default:
			break;
		}
	}

	/**
	 * Only "Yes" starts LogOut; "No" just closes the dialog.
	 */
	public void alertLogout() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Alert");
		builder.setMessage("Are you sure you want to logout?");
		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				new LogOut().execute();
			}
		});
		builder.setNegativeButton("No", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

			}
		});
		builder.create().show();
	}

	/**
	 * StatusCode is recorded, but onPostExecute does not read it, so local cleanup runs whatever
	 * the server answered or when the request failed.
	 */
	class LogOut extends AsyncTask<Object, Void, Void> {
		ProgressDialog mDialog;
		int StatusCode;

		@Override
		protected void onPreExecute() {
			mDialog = new ProgressDialog(SettingsActivity.this);
			mDialog.setMessage("Loading, please wait...");
			mDialog.show();
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Object... params) {
			// Builds the URL from the static session values; the secret and device id go in as
			// query parameters.
			String LogOutUrl = ConstantCodes.BASE_URL
					+ "/login/api/deletetoken" + "?"
					+ "ffauth_secret="
					+ ConstantCodes.APPLICATION_TOKEN_SECRET
					+ "&ffauth_device_id=" + ConstantCodes.DEVICE_ID
					+ "&app_id=android_tasks";
			HttpGet httpRequest = new HttpGet(LogOutUrl);
			HttpClient httpclient = new DefaultHttpClient();
			try {
				HttpResponse response = httpclient.execute(httpRequest);
				/**
				 * Get status code.
				 * */
				StatusCode = response.getStatusLine().getStatusCode();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		@SuppressLint("SimpleDateFormat")
		@Override
		protected void onPostExecute(Void result) {
			mDialog.dismiss();

			// Editor.clear() is applied before the puts on commit, whatever the call order. The
			// file is left holding only isUserLoggedOut = 2, so the next SchoolCodeActivity finds
			// no token secret and shows the form.
			MyEditor.remove(getString(R.string.app_token_secret));
			MyEditor.clear();
			MyEditor.putInt(getString(R.string.isUserLoggedOut), 2);
			MyEditor.commit();
			// The static secret becomes an empty string, while the stored copy is gone and reads
			// back as null.
			ConstantCodes.APPLICATION_TOKEN_SECRET = "";
			Home.diarysubtitle = "";
			Home.tasksubtitle = "";
			DiaryActivity.taskDate = null;
			DiaryActivity.isFromTaskDetail = false;
			try {
				DBHelper dbHelper = new DBHelper(SettingsActivity.this);
				// Opened by the path from getDatabasePath; any failure is printed and the rest of
				// the logout still runs.
				SQLiteDatabase db = SQLiteDatabase.openDatabase(SettingsActivity.this.getDatabasePath(DBHelper.DB_NAME).getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE);
				dbHelper.deleteAll(db, "Bookmark");
				dbHelper.deleteAll(db, "Task");
				dbHelper.deleteAll(db, "Diary");
				db.close();
				dbHelper.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.removeSessionCookie();
			Intent intent = new Intent(SettingsActivity.this,
					SchoolCodeActivity.class);
			// CLEAR_TOP removes activities above an existing SchoolCodeActivity in the task;
			// finish() then closes this screen.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			SettingsActivity.this.startActivity(intent);
			((MyApplication) getApplicationContext()).ClerStack();
			SettingsActivity.this.finish();
		}
	}
}
