/*
 * Tracks whether one of the app's screens is in the foreground with a static flag that is set on
 * resume and cleared on pause. It also offers two static helpers: one maps a color index to a
 * circle drawable, the other finds a task's subject in the local Diary table.
 */
package com.zalnonor;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalnonor.myapplication.MyApplication;

import pojo.PojoTaskRow;

public class BaseActivity extends Activity {

	/**
	 * Every subclass shares this flag, and AddNewTaskActivity also writes it from its own resume
	 * and pause. It reflects the last screen to resume or pause, not a count of visible screens.
	 */
	public static boolean isApplicationVisible = false;

	@Override
	protected void onResume() {
		super.onResume();
		isApplicationVisible = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		isApplicationVisible = false;
	};

	/**
	 * Maps 0–10 to circle0…circle10. The value 11, negatives and anything above 11 all map to the
	 * plain circle. Named apart from Context.getColor(int), which a static method can't hide.
	 */
	public static int getCircleColor(int color) {
		switch (color) {
		case 0:
			color = R.drawable.circle0;
			break;
		case 1:
			color = R.drawable.circle1;
			break;
		case 2:
			color = R.drawable.circle2;
			break;

		case 3:
			color = R.drawable.circle3;
			break;
		case 4:
			color = R.drawable.circle4;
			break;

		case 5:
			color = R.drawable.circle5;
			break;
		case 6:
			color = R.drawable.circle6;
			break;
		case 7:
			color = R.drawable.circle7;
			break;
		case 8:
			color = R.drawable.circle8;
			break;
		case 9:
			color = R.drawable.circle9;
			break;
		case 10:
			color = R.drawable.circle10;
			break;
		case 11:
			color = R.drawable.circle;
			break;
		default:
			color = R.drawable.circle;
			break;
		}
		return color;
	}
	
	

	/**
	 * Finds the distinct subjects of Diary rows whose sguid equals the task's pseudo or single
	 * to-guid; when several match, the last one read is kept. When none match and the task is
	 * addressed to "you" and sent to self, it returns "Personal Task"; otherwise it returns the
	 * empty string.
	 */
	public static String getSubject(PojoTaskRow taskRow) {
		String Subject = "";
		SQLiteDatabase db = SQLiteDatabase.openDatabase(MyApplication.DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);
		Cursor c = db.rawQuery("Select DISTINCT(subject) from Diary where sguid=? OR sguid=?",
				new String[] { String.valueOf(taskRow.getPseudo_to_guid()), String.valueOf(taskRow.getSingle_to_guid()) });
		try {
			c.moveToFirst();
			if (c.getCount() > 0) {
				for (int i = 0; i < c.getCount(); i++) {
					Subject = c.getString(0);
					c.moveToNext();
				}
			}
			if (Subject.equalsIgnoreCase("") && taskRow.getTo().equalsIgnoreCase("you")
					&& taskRow.getSenttoself().equalsIgnoreCase("yes"))
				Subject = "Personal Task";
		} finally {
			// Closed on an exception too.
			c.close();
			db.close();
		}
		return Subject;
	}
}
