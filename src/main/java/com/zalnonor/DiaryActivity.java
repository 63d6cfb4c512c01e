package com.zalnonor;

import adapter.DiaryAdapter;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.ixbedex.Utils;
import com.zalnonor.database.DBHelper;
import com.zalnonor.myapplication.MyApplication;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import pojo.PojoEvents;

/**
 * The diary tab. Shows the lessons of one day, taskDate, sorted by start time, and lets the user
 * pick another day.
 */
public class DiaryActivity extends Fragment implements View.OnClickListener {

	/**
	 * The day shown. Null (after a logout) means today.
	 */
	public static Date taskDate;
	/**
	 * Set by TaskDetail before it returns to Home. The next onResume reloads taskDate and clears
	 * it.
	 */
	public static boolean isFromTaskDetail = false;

	@SuppressLint("SimpleDateFormat")
	private static final DateFormat DATE_FORMAT = new SimpleDateFormat("dd/MM/yyyy");

	private TextView txtDiaryDate, txtNoLessons;
	private ImageButton btnDiaryDate;
	private ListView lstDiary;
	private DiaryAdapter diaryAdapter;
	private ArrayList<PojoEvents> diaryList = new ArrayList<PojoEvents>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.diary_screen, container, false);

		txtDiaryDate = (TextView) v.findViewById(R.id.txtDiaryDate);
		btnDiaryDate = (ImageButton) v.findViewById(R.id.btn_diary_date);
		txtNoLessons = (TextView) v.findViewById(R.id.txtnolessons);
		lstDiary = (ListView) v.findViewById(R.id.lstDiary);

		diaryAdapter = new DiaryAdapter(getActivity(), diaryList);
		lstDiary.setAdapter(diaryAdapter);

		txtDiaryDate.setOnClickListener(this);
		btnDiaryDate.setOnClickListener(this);

		fillDiaryList();

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();

		if (isFromTaskDetail) {
			isFromTaskDetail = false;
			fillDiaryList();
		}
	}

	@Override
	public void onClick(View v) {
		PickersDatePickerFragment picker = new PickersDatePickerFragment() {

			@Override
			public Dialog onCreateDialog(Bundle savedInstanceState) {
				// Opens on the day shown rather than on today.
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(getShownDate());
				return new DatePickerDialog(getActivity(), getTheme(), this, calendar.get(Calendar.YEAR),
						calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
			}

			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				Calendar calendar = Calendar.getInstance();
				calendar.set(year, monthOfYear, dayOfMonth);
				taskDate = calendar.getTime();
				// A detached diary has no view; it reloads taskDate when it is attached again.
				if (DiaryActivity.this.getView() != null) {
					fillDiaryList();
				}
			}
		};
		picker.show(getActivity().getFragmentManager(), "DiaryDatePicker");
	}

	private static Date getShownDate() {
		return taskDate != null ? taskDate : new Date();
	}

	/**
	 * Reloads the shown day's lessons from the database, then the day label and the title.
	 */
	private void fillDiaryList() {
		Date date = getShownDate();
		String sdate = DATE_FORMAT.format(date);

		diaryList.clear();

		DBHelper dbHelper = new DBHelper(getActivity());
		SQLiteDatabase db = SQLiteDatabase.openDatabase(MyApplication.DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);
		ArrayList<String> subjects = getSubjects(db);

		Cursor cursor = dbHelper.getDiary(db, sdate);
		if (cursor.moveToFirst()) {
			do {
				// Column numbers follow the column list of DBHelper.InsertDiary.
				PojoEvents event = new PojoEvents();
				event.setSubject(getText(cursor, 0));
				event.setIsostartdate(getText(cursor, 1));
				event.setIsoenddate(getText(cursor, 2));
				event.setDescription(getText(cursor, 3));
				event.setLocation(getText(cursor, 4));
				event.setStarttime(getText(cursor, 5));
				event.setEndtime(getText(cursor, 6));
				event.setGuid(getText(cursor, 7));
				event.setMinutelength(getText(cursor, 8));
				event.setMinutestart(getText(cursor, 9));
				event.setCrole(getText(cursor, 10));
				event.setCattendee_duid(getText(cursor, 11));
				event.setCname(getText(cursor, 12));
				event.setCurl(getText(cursor, 13));
				event.setCmember(getText(cursor, 14));
				event.setRrole(getText(cursor, 15));
				event.setRattendee_duid(getText(cursor, 16));
				event.setRname(getText(cursor, 17));
				event.setRurl(getText(cursor, 18));
				event.setRmember(getText(cursor, 19));
				event.setIcon(getText(cursor, 20));
				event.setType(getText(cursor, 21));
				event.setName(getText(cursor, 22));
				event.setYear(getText(cursor, 23));
				event.setFirstdaymo(getText(cursor, 24));
				event.setDayofweek(getText(cursor, 25));
				event.setDayofmonth(getText(cursor, 26));
				event.setDate(getText(cursor, 27));
				event.setMonth(getText(cursor, 28));
				event.setNicedate(getText(cursor, 29));
				event.setCguid(getText(cursor, 30));
				event.setSguid(getText(cursor, 31));
				event.setColor(getSubjectColor(subjects, event.getSubject()));

				// DiaryAdapter parses both times of every row, so a row without them cannot be
				// shown.
				if (parseTime(event.getIsostartdate()) != null && parseTime(event.getIsoenddate()) != null) {
					diaryList.add(event);
				}
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
		dbHelper.close();

		Collections.sort(diaryList, new Comparator<PojoEvents>() {
			@Override
			public int compare(PojoEvents lhs, PojoEvents rhs) {
				return parseTime(lhs.getIsostartdate()).compareTo(parseTime(rhs.getIsostartdate()));
			}
		});
		diaryAdapter.notifyDataSetChanged();

		if (diaryList.size() != 0) {
			txtNoLessons.setVisibility(View.GONE);
			lstDiary.setVisibility(View.VISIBLE);
		} else {
			txtNoLessons.setVisibility(View.VISIBLE);
			lstDiary.setVisibility(View.GONE);
		}

		txtDiaryDate.setText(Utils.getNearDayStatus(date));

		// Only the selected diary tab may change the action bar. Otherwise the subtitle is kept
		// for Home.onTabSelected, which shows it when the diary tab is selected.
		ActionBar actionBar = Home.getmActionBar();
		if (actionBar != null && actionBar.getSelectedNavigationIndex() == 0 && getActivity() instanceof Home) {
			((Home) getActivity()).setAction("Diary", sdate);
		} else {
			Home.diarysubtitle = sdate;
		}
	}

	private static String getText(Cursor cursor, int column) {
		String text = cursor.getString(column);
		return text != null ? text : "";
	}

	private static Date parseTime(String isodate) {
		try {
			return Utils.fullDateFormat.parse(isodate.trim());
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * The distinct subject names, in the order of DBHelper.getDiary(db). The query is that of
	 * getDiary, because getSubjectId is static and has no Context to build a DBHelper with.
	 */
	private static ArrayList<String> getSubjects(SQLiteDatabase db) {
		ArrayList<String> subjects = new ArrayList<String>();
		Cursor cursor = db.rawQuery("SELECT subject FROM Diary WHERE crole = 'chairperson' GROUP BY subject || cguid ORDER BY subject, cguid", null);
		if (cursor.moveToFirst()) {
			do {
				String subject = cursor.getString(0);
				if (!subjects.contains(subject)) {
					subjects.add(subject);
				}
			} while (cursor.moveToNext());
		}
		cursor.close();
		return subjects;
	}

	private static int getSubjectColor(ArrayList<String> subjects, String subject) {
		if (subject == null || subject.trim().length() == 0) {
			return BaseActivity.getCircleColor(-1);
		}
		// A subject missing from the diary gives -1, the plain circle.
		return BaseActivity.getCircleColor(subjects.indexOf(subject));
	}

	/**
	 * The circle drawable of a subject: its place among the diary's subjects, through
	 * BaseActivity.getCircleColor. An empty or unknown subject gives the plain circle.
	 */
	public static int getSubjectId(String subject) {
		if (subject == null || subject.trim().length() == 0) {
			return BaseActivity.getCircleColor(-1);
		}
		SQLiteDatabase db = SQLiteDatabase.openDatabase(MyApplication.DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);
		try {
			return getSubjectColor(getSubjects(db), subject);
		} finally {
			db.close();
		}
	}
}
