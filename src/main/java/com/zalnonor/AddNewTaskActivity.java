/*
 * Lets the user create a task from a spinner of subjects read from the local database, two date
 * pickers for a set date and a due date, and a description field. Choosing a subject fills in the
 * due date from the database. The SAVE menu item checks the dates and fields and then starts a
 * background task. That task either posts the form to the server or, with no network, stores the
 * task in the local database. Dates pass between these steps as text in dateFormatter's pattern,
 * and a successful post is reported through the static changeListner.
 */
package com.zalnonor;

import adapter.addTaskAdapter;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixbedex.ChangeListner;
import com.ixbedex.Utils;
import com.zalnonor.constantclass.ConstantCodes;
import com.zalnonor.database.DBHelper;
import com.zalnonor.myapplication.MyApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

import pojo.PojoAddtask;

public class AddNewTaskActivity extends Activity implements View.OnClickListener {
	private SimpleDateFormat dateFormatter;
	private Spinner spnChooseSubjects;
	private List<NameValuePair> nameValuePairs;
	private EditText edtTaskDecription;
	private TextView txtSetDate, txtDueDate;
	/**
	 * Both date pickers share this calendar, and each onDateSet overwrites its year, month and
	 * day. It keeps the time of day it was created with, which matters for the due-date
	 * comparison.
	 */
	private Calendar calendar;
	/**
	 * Both dates are held as text in the "MMM dd, yyyy" pattern. They are parsed back with the
	 * same formatter for the pickers and for validation, and are sent unchanged in the request.
	 */
	private String startDate, dueDate;
	private ActionBar mActionBar;
	private LayoutInflater layoutInflater;
	/**
	 * Set in onItemSelected to the spinner's current item; getDueDate reads its name and the
	 * background task reads its guids.
	 */
	private PojoAddtask pj_addtask;
	/**
	 * Set to true only after the server answers 200; onBackPressed and onPostExecute notify
	 * changeListner only when it is true.
	 */
	boolean isDataChange;
	/**
	 * Static, so calling setChangeListner on any instance replaces the listener that every
	 * instance of this screen notifies.
	 */
	public static ChangeListner changeListner;

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Runs after super.onBackPressed, so the listener hears of the change as the screen
		// closes.
		if (null != changeListner && isDataChange)
			changeListner.onDataChange(isDataChange);
	}

	public void setChangeListner(ChangeListner changeListner) {
		this.changeListner = changeListner;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_task_screen);
		layoutInflater = LayoutInflater.from(this);
		mActionBar = getActionBar();
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setHomeButtonEnabled(true);
		SetAction();
		initComponents();
		addlistner();
		((MyApplication) getApplicationContext()).addActivity(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		BaseActivity.isApplicationVisible = true;
	};

	@Override
	protected void onPause() {
		super.onPause();
		BaseActivity.isApplicationVisible = false;
	}

	/**
	 * Replaces the default title with a custom view that shows "Add Task" and hides the subtitle
	 * view.
	 */
	public void SetAction() {

		mActionBar.setTitle("");
		mActionBar.setSubtitle(null);
		View view = layoutInflater.inflate(R.layout.custom_action_bar, null);
		Drawable d = getResources().getDrawable(R.drawable.bg_bottom_background);

		TextView title = (TextView) view.findViewById(R.id.txtTitle);
		title.setText("Add Task");
		TextView subtitle = (TextView) view.findViewById(R.id.txtSubTitle);

		subtitle.setVisibility(View.GONE);
		mActionBar.setBackgroundDrawable(d);
		mActionBar.setCustomView(view);
		mActionBar.setDisplayShowCustomEnabled(true);
	}

	@SuppressLint("SimpleDateFormat")
	private void initComponents() {
		calendar = Calendar.getInstance();
		dateFormatter = new SimpleDateFormat("MMM dd, yyyy");
		spnChooseSubjects = (Spinner) findViewById(R.id.spnSubject);

		// Positions 0 and 1 hold the placeholder and Personal Task entries from getSubjectList,
		// and the save checks rely on that order.
		addTaskAdapter addTask = new addTaskAdapter(this, getSubjectList());
		spnChooseSubjects.setAdapter(addTask);
		txtSetDate = (TextView) findViewById(R.id.txtSetDate);
		txtSetDate.setText(Utils.getNearDayStatus(calendar.getTime()));

		// The set date starts as today; once parsed back through the pattern it becomes today at
		// midnight.
		startDate = dateFormatter.format(calendar.getTime());
		txtDueDate = (TextView) findViewById(R.id.txtdueDate);
		edtTaskDecription = (EditText) findViewById(R.id.edtTaskDescription);
	}

	/**
	 * Queries due dates for the selected subject's name and returns the date parsed from the last
	 * row, because date is reset on each pass. With no rows, or when the last row fails to parse,
	 * it returns tomorrow at the current time of day. Rows later than now also write dueDate, but
	 * onItemSelected overwrites dueDate with the returned value. pj_addtask must be set before
	 * this is called.
	 */
	public Date getDueDate() {
		Calendar calendar = Calendar.getInstance();
		Date currentDate = calendar.getTime();
		DBHelper dbHelper = new DBHelper(this);
		SQLiteDatabase db = SQLiteDatabase.openDatabase(MyApplication.DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);
		Cursor cursor = dbHelper.getduedate(db, pj_addtask.getName().toString());
		cursor.moveToFirst();
		Date date = null;
		for (int i = 0; i < cursor.getCount(); i++) {
			date = null;
			try {
				date = Utils.fullDateFormat.parse(cursor.getString(0));
				if (date.after(currentDate)) {
					dueDate = dateFormatter.format(date.getTime());
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
			cursor.moveToNext();
		}
		cursor.close();
		db.close();
		dbHelper.close();
		if (null == date) {
			calendar.add(Calendar.DATE, 1);
			date = calendar.getTime();
		}
		return date;
	}

	private void addlistner() {
		spnChooseSubjects.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Runs for every selection, including the placeholder, so the due-date label and
				// dueDate are recomputed each time.
				pj_addtask = (PojoAddtask) parent.getSelectedItem();
				Date d = getDueDate();
				txtDueDate.setText(Utils.getNearDayStatus(d));
				dueDate = dateFormatter.format(d.getTime());
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		txtSetDate.setOnClickListener(this);
		txtDueDate.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.txtSetDate:
			PickersDatePickerFragment fs = new PickersDatePickerFragment() {

				@Override
				public Dialog onCreateDialog(Bundle savedInstanceState) {

					// The picker opens on startDate, and on the current time if that text fails to
					// parse.
					Date date = Calendar.getInstance().getTime();
					try {
						date = dateFormatter.parse(startDate);
					} catch (ParseException e) {
						e.printStackTrace();
					}
					// Date.getYear counts from 1900, and getMonth is 0-based, like the month
					// argument of DatePickerDialog.
					int day = date.getDate();
					int month = date.getMonth();
					int year = (date.getYear() + 1900);
					return new DatePickerDialog(getActivity(), getTheme(), this, year, month, day);
				}

				// Changes only the set date; a due date that now falls before it is caught when
				// saving.
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					calendar.set(Calendar.YEAR, year);
					calendar.set(Calendar.MONTH, monthOfYear);
					calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
					txtSetDate.setText(Utils.getNearDayStatus(calendar.getTime()));
					startDate = dateFormatter.format(calendar.getTime());
				}
			};
			fs.show(getFragmentManager(), makeTag(getClass()));
			break;

		case R.id.txtdueDate:
			PickersDatePickerFragment fd = new PickersDatePickerFragment() {

				@Override
				public Dialog onCreateDialog(Bundle savedInstanceState) {
					Date date = Calendar.getInstance().getTime();

					try {
						date = dateFormatter.parse(dueDate);
					} catch (ParseException e1) {
						e1.printStackTrace();
					}
					int day = date.getDate();
					int month = date.getMonth();
					int year = (date.getYear() + 1900);
					return new DatePickerDialog(getActivity(), getTheme(), this, year, month, day);

				}

				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					calendar.set(Calendar.YEAR, year);
					calendar.set(Calendar.MONTH, monthOfYear);
					calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
					try {
						Date strtDate = dateFormatter.parse(startDate);

						// The calendar keeps its time of day while startDate parses to midnight,
						// so a due date on the same day as the set date passes. When the check
						// fails, dueDate and its label keep their earlier values.
						if (calendar.getTime().getTime() < strtDate.getTime()) {
							showAlert("Due date should not be less than set date", false);
						} else {
							txtDueDate.setText(Utils.getNearDayStatus(calendar.getTime()));
							dueDate = dateFormatter.format(calendar.getTime());
						}
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
			};
			fd.show(getFragmentManager(), makeTag(getClass()));

			break;
		}
	}

	/**
	 * Both pickers get the same tag: the class name, "@", and the Class object's hash code.
	 */
	private String makeTag(Class<? extends Activity> clazz) {
		return clazz.getName() + "@" + clazz.hashCode();
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		// Item 0 has an empty title; only item 1, SAVE, is acted on in onOptionsItemSelected.
		menu.add(0, 0, 0, "").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		menu.add(0, 1, 0, "SAVE").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Home goes through onBackPressed, so it sends the same change notification as the back
		// key.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		}
		if (item.getItemId() == 1) {
			try {

				Date dDate = dateFormatter.parse(dueDate);

				@SuppressWarnings("deprecation")
				Date currentDate = new Date(System.currentTimeMillis());
				@SuppressWarnings("deprecation")
				Date currentDate1 = new Date(currentDate.getYear(), currentDate.getMonth(), currentDate.getDate());

				// Neither today nor the chosen set date may come after the due date.
				if (currentDate1.getTime() > dDate.getTime() || dateFormatter.parse(startDate).getTime() > dDate.getTime()) {
					showAlert("Set date should not be greater than due date", false);

					return true;
				}

			} catch (ParseException e) {
				// A date that fails to parse skips the date checks, and the field checks below
				// still run.
				e.printStackTrace();

			}
			if (edtTaskDecription.getText().toString().trim().length() == 0) {
				showAlert("Please enter a description for the task.", false);
			} else if (spnChooseSubjects.getSelectedItemPosition() <= 0) {
				showAlert("Please choose a subject.", false);
			} else {
				new AddNewTaskAsyncTask().execute();
			}
		}
		return true;
	}

	/**
	 * Reads the stream as UTF-8 line by line and adds a newline after each line, so the result
	 * ends with one even if the input did not. The stream is closed in the finally block, even
	 * when reading throws. A null stream gives an empty string.
	 */
	public String convertStreamToString(InputStream inputStream) throws IOException {
		if (inputStream != null) {
			StringBuilder stringBuilder = new StringBuilder();
			String line;
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
				while ((line = reader.readLine()) != null) {
					stringBuilder.append(line).append("\n");
				}
			} finally {
				inputStream.close();
			}
			return stringBuilder.toString();
		} else {
			return "";
		}
	}

	/**
	 * Builds the spinner list with the placeholder at 0, Personal Task at 1, then one entry per
	 * getDiary row, read by fixed column index. The two fixed entries have an empty name, so
	 * getDueDate queries with an empty string for them.
	 */
	public ArrayList<PojoAddtask> getSubjectList() {
		ArrayList<PojoAddtask> list = new ArrayList<PojoAddtask>();
		DBHelper dbHelper = new DBHelper(this);
		SQLiteDatabase db = SQLiteDatabase.openDatabase(MyApplication.DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);
		Cursor cursor = dbHelper.getDiary(db);
		PojoAddtask pj = new PojoAddtask();
		pj.setsGuid("Choose a subject");
		pj.setcGuid("Choose a subject");
		pj.setSubject("Choose a subject");
		pj.setColor(R.drawable.circleall);
		pj.setName("");
		list.add(pj);
		PojoAddtask pj1 = new PojoAddtask();
		pj1.setsGuid("Personal Task");
		pj1.setcGuid("Personal Task");
		pj1.setSubject("Personal Task");
		pj1.setColor(R.drawable.circle);
		pj1.setName("");
		list.add(pj1);
		// moveToFirst is reached only when rows exist; on an empty cursor the list keeps just the
		// two fixed entries.
		if (!(cursor.getCount() == 0)) {

			if (cursor.moveToFirst()) {
				do {
					PojoAddtask pj_task = new PojoAddtask();
					pj_task.setcGuid(cursor.getString(30));
					pj_task.setsGuid(cursor.getString(31));
					pj_task.setSubject(cursor.getString(0));
					pj_task.setName(cursor.getString(12));
					pj_task.setDate(cursor.getString(27));
					list.add(pj_task);
				} while (cursor.moveToNext());
			}

		}

		cursor.close();
		db.close();
		dbHelper.close();
		return list;
	}

	/**
	 * The OK button cancels the dialog and closes the screen when isFinishActivity is true.
	 */
	private void showAlert(String msg, final boolean isFinishActivity) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

		alertDialog.setTitle("Alert");
		alertDialog.setMessage(msg);
		alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				if (isFinishActivity) {
					finish();
				}
			}
		});

		alertDialog.show();
	}

	/**
	 * Posts or stores the task off the UI thread. onPreExecute shows a non-cancelable progress
	 * dialog and opens the database. doInBackground sets ResponceCode and ResponcePhrasse, and
	 * onPostExecute uses the code to choose the alert, then dismisses the dialog and closes what
	 * onPreExecute opened.
	 */
	class AddNewTaskAsyncTask extends AsyncTask<Object, Void, Void> {
		DBHelper dbHelper;
		SQLiteDatabase db;
		/**
		 * Holds the HTTP status, or 111 after an offline save; it stays 0 when the request throws,
		 * which leads to the alert that keeps the screen open.
		 */
		int ResponceCode;
		String ResponcePhrasse;
		ProgressDialog mDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mDialog = new ProgressDialog(AddNewTaskActivity.this);
			mDialog.setMessage("Loading, please wait...");
			mDialog.setCancelable(false);
			mDialog.show();
			dbHelper = new DBHelper(AddNewTaskActivity.this);
			// Opened before the background step because the offline branch writes through it.
			db = SQLiteDatabase.openDatabase(AddNewTaskActivity.this.getDatabasePath(DBHelper.DB_NAME).getAbsolutePath(),
					null, SQLiteDatabase.OPEN_READWRITE);
		}

		@Override
		protected Void doInBackground(Object... params) {

			if (((MyApplication) getApplicationContext()).checkNetworkRechability()) {
				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(ConstantCodes.BASE_URL + "/Admin/taskPersonalAdd.aspx");

				try {
					TelephonyManager tm = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
					// The concatenation makes the field a string even when getDeviceId returns
					// null, or the platform refuses it.
					ConstantCodes.DEVICE_ID = "" + MyApplication.getDeviceId(tm);
					nameValuePairs = new ArrayList<NameValuePair>();
					nameValuePairs.add(new BasicNameValuePair("section_id", "0"));
					nameValuePairs.add(new BasicNameValuePair("ffauth_secret", ConstantCodes.APPLICATION_TOKEN_SECRET));
					nameValuePairs.add(new BasicNameValuePair("ffauth_device_id", ConstantCodes.DEVICE_ID));
					nameValuePairs.add(new BasicNameValuePair("start_date", startDate));
					nameValuePairs.add(new BasicNameValuePair("due_date", dueDate));
					nameValuePairs.add(new BasicNameValuePair("message", edtTaskDecription.getText().toString()));
					// Only Diary rows, at position 2 and later, send the guid pair; Personal Task
					// sends neither.
					if (spnChooseSubjects.getSelectedItemPosition() != 0 && spnChooseSubjects.getSelectedItemPosition() != 1) {
						nameValuePairs.add(new BasicNameValuePair("pseudo_from_guid", pj_addtask.getcGuid()));

						nameValuePairs.add(new BasicNameValuePair("pseudo_to_guid", pj_addtask.getsGuid()));
					}
					// The pairs are sent as a url-encoded form body.
					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
					Log.i("url", httppost.getURI().toString());
					// Execute HTTP Post Request

					HttpResponse response = httpclient.execute(httppost);

					ResponceCode = response.getStatusLine().getStatusCode();
					ResponcePhrasse = response.getStatusLine().getReasonPhrase();

					HttpEntity entity = response.getEntity();
					// The body is only logged; success is judged by the status code alone.
					if (entity != null) {
						InputStream instream = entity.getContent();

						String result = convertStreamToString(instream);
						Log.i("Read from server", result);
					}
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
					// The alert tells why nothing was sent.
					ResponcePhrasse = getResources().getString(R.string.networkalert);
				}
			} else {

				// With no network, the task is written to the local database together with the
				// selected subject's guids.
				String subjects = ((PojoAddtask) (spnChooseSubjects.getSelectedItem())).getSubject();
				long ld = dbHelper.InsertOfflineTask(db, "0", subjects, startDate, dueDate, edtTaskDecription.getText().toString(), pj_addtask.getcGuid().toString(), pj_addtask.getsGuid().toString());
				// 111 is not an HTTP status; onPostExecute treats it as a local save and closes
				// the screen after the alert.
				ResponceCode = 111;
				ResponcePhrasse = getResources().getString(R.string.offlineupdate);

				Log.e("Long", ld + "");
			}

			return null;

		}

		@SuppressLint("SimpleDateFormat")
		@Override
		protected void onPostExecute(Void result) {
			// Only 200 counts as success: it marks the change, notifies the listener at once, and
			// the alert's OK closes the screen. Any other code shows ResponcePhrasse and leaves
			// the screen open so the user can save again.
			if (ResponceCode == 200) {
				isDataChange = true;
				if (null != changeListner && isDataChange)
					changeListner.onDataChange(isDataChange);
				showAlert((getResources().getString(R.string.addtask)), true);
			} else if (ResponceCode == 111) {
				showAlert(ResponcePhrasse, true);
			} else {
				showAlert(ResponcePhrasse, false);
			}
			// Dismissed after the alert is shown, so the alert is on screen as the progress dialog
			// goes away.
			mDialog.dismiss();
			try {
				// Setting both fields to null after closing them means they no longer refer to
				// closed objects.
				if (null != db) {
					db.close();
					db = null;
				}

				if (null != dbHelper) {
					dbHelper.close();
					dbHelper = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
