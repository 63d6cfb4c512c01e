/*
 * Shows the user's tasks from the local SQLite database in a fragment, split into headed sections
 * by due date or start date, with a button that switches to completed tasks and a dialog that
 * filters by subject. FillTaskListAsyncTask picks a query from the completed toggle and from how
 * many arguments it is given, builds the section rows off the UI thread, and then swaps them into
 * taskList, the list the TaskAdapter shows. The fields isLoading, filterType, cGuid and sGuid are
 * shared by the fragment, its dialog and both tasks: most reload paths check isLoading first, and
 * the other three fields let a later toggle repeat the last filter. A data change reported through
 * the listener first runs RefreshTask, which downloads a task XML feed and stores it, and then
 * chains a fresh list load.
 */
package com.zalnonor;

import adapter.TaskAdapter;
import adapter.addTaskAdapter;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixbedex.ChangeListner;
import com.ixbedex.Utils;
import com.zalnonor.constantclass.ConstantCodes;
import com.zalnonor.database.DBHelper;
import com.zalnonor.myapplication.MyApplication;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import pojo.PojoAddtask;
import pojo.PojoTaskRow;

import xmlParser.HandlerBookMarks;
import xmlParser.HandlerCalPersonal;
import xmlParser.HandlerTaskPersonal;

public class TaskActivity extends PreferenceFragment implements View.OnClickListener, AdapterView.OnItemClickListener, ChangeListner, AdapterView.OnItemSelectedListener {

	private TextView txtRecordsStatus;
	private ListView lstTaskList;
	private ImageButton btnAddTask, btnShowTask, btnFilter;
	private TaskAdapter taskAdapter;
	/**
	 * True while completed tasks are shown. It is handed to the adapter and decides whether
	 * doInBackground calls getCompletedTask or getTask.
	 */
	boolean ischecked = false;
	/**
	 * The adapter holds this same instance, so clearing or refilling it and then calling
	 * notifyDataSetChanged is how the list on screen changes. Only onPostExecute adds rows to it.
	 */
	private ArrayList<PojoTaskRow> taskList = new ArrayList<PojoTaskRow>();
	/**
	 * 0 means all tasks, 1 personal tasks, and 2 the cGuid and sGuid pair. The completed toggle
	 * reads it to repeat the same query.
	 */
	private int filterType = 0;
	/**
	 * Set true in doInBackground, or in onDataChange before RefreshTask starts, and set false at
	 * the end of FillTaskListAsyncTask.onPostExecute.
	 */
	boolean isLoading = false;
	private Spinner spnfilter;

	/**
	 * Opened either by FillTaskListAsyncTask.onPreExecute or by onDataChange. It is cancelled in
	 * FillTaskListAsyncTask.onPostExecute, whichever of the two opened it.
	 */
	private ProgressDialog mDialog;

	/**
	 * Set from the subject the dialog picked. Position 1 sets only cGuid, and to the empty guid of
	 * the fixed entry.
	 */
	private String cGuid;
	private String sGuid;
	/**
	 * Only the completed toggle sets this to true, so only those loads open a progress dialog in
	 * onPreExecute. onPostExecute sets it back to false.
	 */
	boolean isShowIndicator = false;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.task_screen, null);

		initVariable(v);
		initListener();

		// Each new view starts on active tasks, even if the fragment was showing completed ones
		// before.
		ischecked = false;

		// Hands this fragment to SettingsActivity as its ChangeListner. onDataChange and
		// chnageDiary below are that interface's callbacks.
		SettingsActivity.setChangeListner(this);

		// The first load passes no arguments, so it shows all tasks, and shows no progress dialog
		// because isShowIndicator is still false.
		if (!isLoading)
			new FillTaskListAsyncTask().execute();

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();

		// This is the same preferences file that FillTaskListAsyncTask reads the due-date setting
		// from.
		SharedPreferences MyPrefs = getActivity().getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE);

		// The static URL is refreshed on every resume, and becomes an empty string if it was never
		// saved.
		ConstantCodes.BASE_DASHBOARD_URL = MyPrefs.getString(getString(R.string.dash_boeard_url), "");

		try {
			boolean ispushtaskadded = MyPrefs.getBoolean(getString(R.string.ispushtaskadded), false);

			// If a load is already running, the flag stays set, so the reload happens on a later
			// resume instead of being lost.
			if (ispushtaskadded && !isLoading) {
				new FillTaskListAsyncTask().execute();

				SharedPreferences.Editor MyEditor = MyPrefs.edit();
				MyEditor.putBoolean(getString(R.string.ispushtaskadded), false);
				// Clearing the flag after the load starts keeps the next resume from loading
				// again. commit writes to disk at once.
				MyEditor.commit();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}

	/**
	 * Builds the subject spinner by calling getSubjectList, which reads the database on the
	 * calling thread. The task adapter is bound to the shared taskList.
	 */
	public void initVariable(View v) {
		btnAddTask = (ImageButton) v.findViewById(R.id.btn_Add_Task);
		btnShowTask = (ImageButton) v.findViewById(R.id.btn_Subject);
		btnFilter = (ImageButton) v.findViewById(R.id.btn_filter);
		lstTaskList = (ListView) v.findViewById(R.id.listView1);
		spnfilter = (Spinner) v.findViewById(R.id.spnfilter);

		addTaskAdapter subjectAdapter = new addTaskAdapter(getActivity(), getSubjectList());

		spnfilter.setAdapter(subjectAdapter);

		txtRecordsStatus = (TextView) v.findViewById(R.id.txtnorecords);
		taskAdapter = new TaskAdapter(getActivity(), taskList);
		lstTaskList.setAdapter(taskAdapter);
	}

	public void initListener() {
		btnAddTask.setOnClickListener(this);
		btnShowTask.setOnClickListener(this);
		btnFilter.setOnClickListener(this);
		lstTaskList.setOnItemClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

			case R.id.btn_Add_Task:

				// The Intent takes only the class, and Android creates its own instance of the
				// activity. The object built here is only used to call setChangeListner.
				AddNewTaskActivity addTask = new AddNewTaskActivity();
				addTask.setChangeListner(this);

				Intent i = new Intent(getActivity(), addTask.getClass());
				startActivity(i);

				break;

			case R.id.btn_Subject:

				ischecked = !ischecked;

				// The list is emptied before the reload, so old rows do not stay visible while the
				// new query runs.
				taskList.clear();
				taskAdapter.IsCheckedChanged(taskList, ischecked);
				taskAdapter.notifyDataSetChanged();

				if (ischecked) {
					btnShowTask.setBackgroundResource(R.drawable.active_tasks_on);
				} else {
					btnShowTask.setBackgroundResource(R.drawable.active_tasks);
				}

				// Repeats the last filter with the new toggle state. For example, after a subject
				// was picked in the dialog, filterType is 2, so execute(cGuid, sGuid) runs the
				// two-argument getCompletedTask or getTask.
				if (filterType == 0) {
					if (!isLoading) {
						filterType = 0;
						Home.tasksubtitle = "All Tasks";
						((Home) getActivity()).setAction("Tasks", Home.tasksubtitle);
						isShowIndicator = true;
						new FillTaskListAsyncTask().execute();
					}
				} else if (filterType == 1) {
					if (!isLoading) {
						filterType = 1;
						Home.tasksubtitle = "Personal Tasks";
						((Home) getActivity()).setAction("Tasks", Home.tasksubtitle);
						isShowIndicator = true;
						// With three arguments, doInBackground reads only the third one, "You".
						// The two cGuid values only set the argument count.
						new FillTaskListAsyncTask().execute(cGuid, cGuid, "You");
					}
				} else {
					if (!isLoading) {
						filterType = 2;
						Home.tasksubtitle = "Filtered Tasks";
						((Home) getActivity()).setAction("Tasks", Home.tasksubtitle);
						isShowIndicator = true;
						new FillTaskListAsyncTask().execute(cGuid, sGuid);
					}
				}
				break;

			case R.id.btn_filter:
				// Setting the target fragment is how the static dialog reaches this fragment again
				// after it is recreated.
				SubjectDialog subjectDialog = new SubjectDialog();
				subjectDialog.setTargetFragment(this, 0);
				subjectDialog.show(getActivity().getFragmentManager(), "Show");
				break;
		}
	}

	/**
	 * Builds the subject choices: two fixed entries first, then one entry per row of getDiary. A
	 * diary with three rows gives five entries, and positions 2 to 4 are those rows, which is the
	 * order SubjectDialog.onItemClick depends on.
	 */
	public ArrayList<PojoAddtask> getSubjectList() {
		ArrayList<PojoAddtask> list_addtask = new ArrayList<PojoAddtask>();

		PojoAddtask pj_task = new PojoAddtask();
		pj_task.setSubject("All Subjects");
		pj_task.setcGuid("");
		pj_task.setsGuid("");
		pj_task.setName("");
		// The fixed entries have empty guids and a drawable as their colour. Diary entries get no
		// colour here.
		pj_task.setColor(R.drawable.circleall);
		list_addtask.add(pj_task);

		PojoAddtask pj_task1 = new PojoAddtask();
		pj_task1.setSubject("Personal Task");
		pj_task1.setcGuid("");
		pj_task1.setsGuid("");
		pj_task1.setName("");
		pj_task1.setColor(R.drawable.circle);
		list_addtask.add(pj_task1);

		DBHelper dbHelper = new DBHelper(getActivity());
		SQLiteDatabase db = SQLiteDatabase.openDatabase(MyApplication.DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);

		Cursor cursor1 = dbHelper.getDiary(db);

		// An empty cursor adds nothing, so the list holds only the two fixed entries.
		if (cursor1.getCount() != 0) {
			if (cursor1.moveToFirst()) {
				do {
					PojoAddtask pj_task11 = new PojoAddtask();
					// Reads the guids from columns 30 and 31, the subject from column 0, the name
					// from column 12 and the date from column 27 of the getDiary row.
					pj_task11.setcGuid(cursor1.getString(30));
					pj_task11.setsGuid(cursor1.getString(31));
					pj_task11.setSubject(cursor1.getString(0));
					pj_task11.setName(cursor1.getString(12));
					pj_task11.setDate(cursor1.getString(27));
					list_addtask.add(pj_task11);
				} while (cursor1.moveToNext());
			}

		}

		// The cursor, the database and the helper are all closed before returning, so each call
		// opens its own connection.
		cursor1.close();
		db.close();
		dbHelper.close();

		return list_addtask;
	}

	/**
	 * A dialog listing the subject filters. Picking one clears the list and reloads it with the
	 * matching query. It is static, so that it can be made again after a rotation; the task tab
	 * that it filters is its target fragment.
	 */
	public static class SubjectDialog extends DialogFragment implements AdapterView.OnItemClickListener {

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// The subject list is queried again each time the dialog is built, so it reflects
			// diary rows added since the spinner was filled.
			TaskActivity tasks = (TaskActivity) getTargetFragment();
			// Use the Builder class for convenient dialog construction
			LayoutInflater li = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = li.inflate(R.layout.dialog, null);

			ListView list = (ListView) v.findViewById(R.id.listView1);
			list.setAdapter(new addTaskAdapter(getActivity(), tasks.getSubjectList()));
			list.setBackgroundColor(Color.WHITE);

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			TextView title = new TextView(getActivity());
			title.setBackgroundColor(Color.WHITE);
			title.setTextColor(Color.rgb(86, 148, 199));
			title.setTextSize(25);
			title.setPadding(50, 20, 50, 20);
			title.setText("Show");
			builder.setCustomTitle(null);
			builder.setView(v);

			list.setOnItemClickListener(this);
			return builder.create();
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View arg1, int position, long arg3) {

			// The item is read from the adapter before dismiss, while the list is still bound.
			PojoAddtask pat = (PojoAddtask) parent.getAdapter().getItem(position);
			TaskActivity tasks = (TaskActivity) getTargetFragment();
			dismiss();
			// The rows on screen are cleared first, so the old filter's rows do not stay visible
			// while the new query loads.
			tasks.taskList.clear();
			tasks.taskAdapter.IsCheckedChanged(tasks.taskList, tasks.ischecked);
			tasks.taskAdapter.notifyDataSetChanged();

			// The positions match getSubjectList: 0 shows all tasks, 1 shows personal tasks, and any
			// other position filters by the chosen entry's guids.
			if (position == 0) {
				if (!tasks.isLoading) {
					tasks.filterType = 0;
					((Home) getActivity()).setAction("Tasks", "All Tasks");
					tasks.new FillTaskListAsyncTask().execute();
				}
			} else if (position == 1) {
				if (!tasks.isLoading) {
					tasks.filterType = 1;
					((Home) getActivity()).setAction("Tasks", "Personal Tasks");
					tasks.cGuid = pat.getcGuid();
					// pat is the fixed Personal Task entry here, so the guids passed are empty.
					// The three-argument branch uses only "You".
					tasks.new FillTaskListAsyncTask().execute(pat.getcGuid(), pat.getcGuid(), "You");
				}

			} else {
				if (!tasks.isLoading) {
					tasks.filterType = 2;
					((Home) getActivity()).setAction("Tasks", "Filtered Tasks");
					tasks.cGuid = pat.getcGuid();
					tasks.sGuid = pat.getsGuid();
					tasks.new FillTaskListAsyncTask().execute(pat.getcGuid(), pat.getsGuid());
				}
			}
		}
	}

	/**
	 * An inner class, so it reads and writes the fragment's fields directly. It takes no arguments
	 * for all tasks, two for a cGuid and sGuid pair, or three where only the last is used.
	 */
	class FillTaskListAsyncTask extends AsyncTask<Object, Void, Void> {
		SQLiteDatabase db;
		DBHelper dbHelper;

		/**
		 * Captured when the task is constructed, then cut down to midnight in onPreExecute.
		 */
		long currentTime = System.currentTimeMillis();
		Date currentDate = new Date(currentTime);

		boolean isDueDate;

		/**
		 * Rows without a date collect here and are appended after the dated rows. They are kept
		 * apart so their heading appears once, at the end.
		 */
		ArrayList<PojoTaskRow> TaskNoDuedate = new ArrayList<PojoTaskRow>();
		ArrayList<PojoTaskRow> GroupedTaskList = new ArrayList<PojoTaskRow>();

		@Override
		protected void onPreExecute() {

			if (isShowIndicator) {
				mDialog = new ProgressDialog(getActivity());
				mDialog.setMessage("Loading, please wait...");
				mDialog.setCancelable(false);
				mDialog.show();
			}
			
			// Drops the time of day, using the Date constructor that takes year, month and day.
			// For example, a task started at 14:30 compares against 00:00 of the same local day.
			currentDate = new Date(currentDate.getYear(), currentDate.getMonth(), currentDate.getDate());

			SharedPreferences MyPrefs = getActivity().getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE);
			// Defaults to true, which groups by the due date in column 5. When false, rows are
			// grouped by the start date in column 30.
			isDueDate = MyPrefs.getBoolean(SettingsActivity.TASK_DUE_DATE, true);

			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Object... params) {

			TaskNoDuedate.clear();
			GroupedTaskList.clear();

			isLoading = true;

			dbHelper = new DBHelper(getActivity());
			db = SQLiteDatabase.openDatabase(MyApplication.DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);

			Cursor cursor = null;
			if (ischecked) {
				// The argument count picks the query overload. Any other count leaves cursor null.
				if (params.length == 0) {
					cursor = dbHelper.getCompletedTask(db, isDueDate);
				} else if (params.length == 3) {
					cursor = dbHelper.getCompletedTask(db, params[2].toString(), isDueDate);
				} else if (params.length == 2) {
					cursor = dbHelper.getCompletedTask(db, params[0].toString(), params[1].toString(), isDueDate);
				}

			} else {
				if (params.length == 0) {
					cursor = dbHelper.getTask(db, isDueDate);
				} else if (params.length == 3) {
					cursor = dbHelper.getTask(db, params[2].toString(), isDueDate);
				} else if (params.length == 2) {
					cursor = dbHelper.getTask(db, params[0].toString(), params[1].toString(), isDueDate);
				}

			}
			cursor.moveToFirst();

			// Holds the heading of the previous dated row. It starts empty, so the first dated row
			// opens a section unless its status is blank.
			String prevStatus = "";
			for (int i = 0; i < cursor.getCount(); i++) {

				PojoTaskRow pj_task = new PojoTaskRow();

				pj_task.setIcon(cursor.getString(0));
				pj_task.setId(cursor.getString(1));
				pj_task.setNotice_archived(cursor.getString(2));
				pj_task.setPage_id(cursor.getString(3));
				pj_task.setIsosenttime(cursor.getString(4));
				pj_task.setIsoduedate(cursor.getString(5));
				pj_task.setPostback_href(cursor.getString(6));
				pj_task.setModify_href(cursor.getString(7));
				pj_task.setColour(cursor.getString(8));
				pj_task.setOrange(cursor.getString(9));
				pj_task.setColourable(cursor.getString(10));
				pj_task.setTest_status(cursor.getString(11));
				pj_task.setType(cursor.getString(12));
				pj_task.setFrom(cursor.getString(13));
				pj_task.setFrom_href(cursor.getString(14));
				pj_task.setFrom_guid(cursor.getString(15));
				pj_task.setCan_archive(cursor.getString(16));
				pj_task.setDate(cursor.getString(17));
				pj_task.setImportance(cursor.getString(18));
				pj_task.setLink_title(cursor.getString(19));
				pj_task.setLink_href(cursor.getString(20));
				pj_task.setTo(cursor.getString(21));
				pj_task.setSingle_to_guid(cursor.getString(22));
				pj_task.setDuedate(cursor.getString(23));
				pj_task.setDuediff(cursor.getString(24));
				pj_task.setSenttime(cursor.getString(25));
				pj_task.setMsg(cursor.getString(26));
				pj_task.setHtmlmsg(cursor.getString(27));
				pj_task.setPage_Type(cursor.getString(28));

				// Column 29 is skipped, and columns 30 and 31 hold the ISO and display start
				// dates.
				pj_task.setIsostartdate(cursor.getString(30));
				pj_task.setStartdate(cursor.getString(31));

				pj_task.setPseudo_from_guid(cursor.getString(32));
				pj_task.setPseudo_to_guid(cursor.getString(33));

				pj_task.setSenttoself(cursor.getString(34));

				String sub = BaseActivity.getSubject(pj_task);

				// A blank or null subject falls back to the sender. The boolean setter records
				// which of the two was used.
				if (sub != null && sub.trim().length() != 0) {
					pj_task.setSubject(sub);
					pj_task.setSubject(true);
				} else {
					pj_task.setSubject(pj_task.getFrom());
					pj_task.setSubject(false);
				}

				// The colour is looked up from the raw subject, even when it was blank and the
				// sender is shown instead.
				pj_task.setColor(DiaryActivity.getSubjectId(sub));

				if (isDueDate) {
					if (cursor.getString(5).trim().length() == 0) {

						TaskNoDuedate.add(pj_task);

						// Only the first undated row carries the NO DUE DATE heading, because all
						// of them are placed together at the end.
						if (TaskNoDuedate.size() == 1) {
							pj_task.setTaskStatus("NO DUE DATE");
							pj_task.setDisplaySetcionTask(true);
						} else {
							pj_task.setDisplaySetcionTask(false);
						}

					} else {
						String status = Utils.getDueStatus(currentDate, cursor.getString(5)).toUpperCase();

						// Only the previous dated row is compared, so equal statuses must arrive
						// next to each other for one heading per section. For example, statuses A,
						// A, B put headings on the first and third rows only, while A, B, A puts a
						// heading on all three.
						if (!prevStatus.trim().equals(status)) {
							prevStatus = status;
							GroupedTaskList.add(pj_task);
							pj_task.setTaskStatus(prevStatus);
							pj_task.setDisplaySetcionTask(true);
						} else {
							GroupedTaskList.add(pj_task);
							pj_task.setDisplaySetcionTask(false);
						}
					}
				} else {
					// This mirrors the due-date branch, but uses the start date in column 30,
					// Utils.getSetStatus and the NO SET DATE heading.
					if (cursor.getString(30).trim().length() == 0) {

						TaskNoDuedate.add(pj_task);

						if (TaskNoDuedate.size() == 1) {
							pj_task.setTaskStatus("NO SET DATE");
							pj_task.setDisplaySetcionTask(true);
						} else {
							pj_task.setDisplaySetcionTask(false);
						}

					} else {
						String status = Utils.getSetStatus(currentDate, cursor.getString(30)).toUpperCase();

						if (!prevStatus.trim().equals(status)) {
							prevStatus = status;
							GroupedTaskList.add(pj_task);
							pj_task.setTaskStatus(prevStatus);
							pj_task.setDisplaySetcionTask(true);
						} else {
							GroupedTaskList.add(pj_task);
							pj_task.setDisplaySetcionTask(false);
						}
					}
				}
				cursor.moveToNext();
			}
			// The database and helper stay open here and are closed in onPostExecute, on the UI
			// thread.
			cursor.close();

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Clearing the list and notifying the adapter before the refill means a result with no
			// rows also empties the screen.
			taskList.clear();

			taskAdapter.IsCheckedChanged(taskList, ischecked);
			taskAdapter.notifyDataSetChanged();

			// Dated sections come first, then the undated rows, matching where their headings were
			// set.
			taskList.addAll(GroupedTaskList);
			taskList.addAll(TaskNoDuedate);

			// An empty result hides the list and shows the txtnorecords text instead.
			if (taskList.size() != 0) {
				txtRecordsStatus.setVisibility(View.GONE);
				lstTaskList.setVisibility(View.VISIBLE);

				if (ischecked) {
					btnShowTask.setBackgroundResource(R.drawable.active_tasks_on);

					taskAdapter.IsCheckedChanged(taskList, ischecked);
					taskAdapter.notifyDataSetChanged();
				} else {
					btnShowTask.setBackgroundResource(R.drawable.active_tasks);

					taskAdapter.IsCheckedChanged(taskList, ischecked);
					taskAdapter.notifyDataSetChanged();
				}

			} else {
				txtRecordsStatus.setVisibility(View.VISIBLE);
				lstTaskList.setVisibility(View.GONE);
			}
			// Reset only here, so a chained RefreshTask and load count as one loading period.
			isLoading = false;

			if (db != null) {
				db.close();
				db = null;
			}
			if (dbHelper != null) {
				dbHelper.close();
				dbHelper = null;
			}
			// addAll copied the row references into taskList, so clearing these lists does not
			// empty what the adapter shows.
			GroupedTaskList.clear();
			TaskNoDuedate.clear();

			isShowIndicator = false;

			try {
				if (mDialog != null && mDialog.isShowing()) {
					// This closes the dialog whether it was opened by onPreExecute or by
					// onDataChange.
					mDialog.cancel();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * With true, isLoading is set before RefreshTask starts, so other loads are skipped until the
	 * chained list load finishes and cancels the dialog opened here. With false, the list reloads
	 * at once without checking isLoading. Both paths reset the filter to all tasks and keep the
	 * completed toggle as it is.
	 */
	@Override
	public void onDataChange(boolean isDataChange) {

		if (isDataChange) {
			if (!isLoading) {
				isLoading = true;

				filterType = 0;

				mDialog = new ProgressDialog(getActivity());
				mDialog.setMessage("Loading, please wait...");
				mDialog.setCancelable(false);
				mDialog.show();

				((Home) getActivity()).setAction("Tasks", "All Tasks");
				new RefreshTask().execute();
			}
		} else {
			filterType = 0;
			((Home) getActivity()).setAction("Tasks", "All Tasks");
			new FillTaskListAsyncTask().execute();
		}

	}

	@Override
	public void chnageDiary(String date) {

		// Switches the action bar to navigation item 0, but only while the action bar is showing.
		ActionBar actionBar = Home.getmActionBar();
		if (actionBar.isShowing()) {

			actionBar.setSelectedNavigationItem(0);
		}
	}

	/**
	 * The database is opened on the UI thread, written in the background and closed afterwards. A
	 * failed download is caught, so the chained list load still runs and shows whatever the
	 * database already holds.
	 */
	class RefreshTask extends AsyncTask<Object, Void, Void> {
		SQLiteDatabase db;
		DBHelper dbHelper;
		HandlerCalPersonal myXMLHandler1;
		HandlerTaskPersonal myXMLHandler2;
		HandlerBookMarks myXMLHandler3;

		String url;

		@Override
		protected void onPreExecute() {
			dbHelper = new DBHelper(getActivity());
			db = SQLiteDatabase.openDatabase(MyApplication.DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Object... params) {

			myXMLHandler1 = new HandlerCalPersonal();

			try {
				// Authenticates with the device id and token as query parameters, which are
				// appended to the personal tasks path under BASE_URL.
				url = ConstantCodes.BASE_URL + "/tasks/personal.xml" + "?" + "ffauth_device_id=" + ConstantCodes.DEVICE_ID + "&" + "ffauth_secret=" + ConstantCodes.APPLICATION_TOKEN_SECRET;

				myXMLHandler2 = new HandlerTaskPersonal();
				URL urlTaskPersonnel = new URL(url);
				// The SAX parser streams the response into HandlerTaskPersonal, which collects the
				// parsed tasks.
				SAXParserFactory spf1 = SAXParserFactory.newInstance();
				SAXParser sp1 = spf1.newSAXParser();
				XMLReader xr1 = sp1.getXMLReader();
				// Do not resolve external entities where the parser supports turning them off
				try {
					xr1.setFeature("http://xml.org/sax/features/external-general-entities", false);
					xr1.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (Exception ignored) {
				}
				xr1.setContentHandler(myXMLHandler2);
				xr1.parse(new InputSource(urlTaskPersonnel.openStream()));

				// Reached only when the download and the parse both succeeded, so a failure leaves
				// the stored tasks unchanged.
				dbHelper.InsertTask(db, myXMLHandler2.getPersonlist());

			} catch (Exception e) {
				// The message may contain the request URL with the secret
				System.out.println(e.getClass().getName());
			}
			return null;
		}

		@SuppressLint("SimpleDateFormat")
		@Override
		protected void onPostExecute(Void result) {
			if (db != null) {
				db.close();
				db = null;
			}
			if (dbHelper != null) {
				dbHelper.close();
				dbHelper = null;
			}

			myXMLHandler2 = null;
			// Chains the list reload, and that load's onPostExecute clears isLoading and closes
			// the dialog opened in onDataChange.
			new FillTaskListAsyncTask().execute();
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View arg1, int position, long arg3) {

		// As with AddNewTaskActivity, this instance only receives the listener, and Android
		// creates the activity that the Intent starts.
		TaskDetail taskDetail = new TaskDetail();
		taskDetail.setChangeListner(this);
		Intent i = new Intent(getActivity(), taskDetail.getClass());
		// The row is taken from the adapter by its position and passed whole to the detail screen
		// under the key TaskRow.
		PojoTaskRow pj_Task = (PojoTaskRow) parent.getAdapter().getItem(position);
		i.putExtra("TaskRow", pj_Task);
		getActivity().startActivity(i);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

	}

}
