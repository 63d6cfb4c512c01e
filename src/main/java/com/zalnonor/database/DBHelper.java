/*
 * SQLite access for the app's Task, Diary, Bookmark and offline-queue tables. The database file is
 * copied from the app's assets by createDatabaseFile, while onCreate and onUpgrade change nothing,
 * so the schema comes from that asset. Callers open an SQLiteDatabase themselves and pass it to
 * each method. Bulk loads of Task, Diary and Bookmark delete the whole table and then insert the
 * given list, while offline tasks and status changes are queued with the current secret, device id
 * and base URL for NetworkStateReceiver to upload. Most queries are built as SQL text, with quotes
 * doubled by escape.
 */
package com.zalnonor.database;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.zalnonor.constantclass.ConstantCodes;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import pojo.PojoBookmarks;
import pojo.PojoEvents;
import pojo.PojoTaskRow;

public class DBHelper extends SQLiteOpenHelper
{
	/**
	 * Serves both as the asset name copied from and as the database file name.
	 */
	public static String DB_NAME = "ZalnoNor.sqlite";
	File file;
	/**
	 * Static, so every instance uses the context passed to the most recently constructed helper
	 * for paths and assets.
	 */
	private static Context mContext;

	public DBHelper(Context context)
	{

		super(context, DB_NAME, null, 1);
		mContext = context;
		System.out.println("in constructor");
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		Log.e("Update", "on Create");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
	}

	@SuppressLint("SdCardPath")
	private void isDirectoryPresent()
	{
		// Ensures the databases directory exists so the copied file has a parent; mkdir creates
		// only this last directory level.
		file = new File("/data/data/" + mContext.getPackageName() + "/databases");
		if (!file.isDirectory())
		{
			file.mkdir();
		}
	}

	/**
	 * Needs to run before the database is opened by path. An existing file is left untouched, so a
	 * changed asset does not replace a copy that is already there.
	 */
	public void createDatabaseFile()
	{
		isDirectoryPresent();
		file = new File(mContext.getDatabasePath(DB_NAME).getAbsolutePath());
		if (file.exists())
		{
			Log.e(getClass().getSimpleName(), file.getAbsolutePath());
		}
		else
		{
			copyDatabase(file);
		}
	}

	/**
	 * Doubles single quotes so a value fits inside a '...' literal: O'Brien becomes O''Brien. Null
	 * stays null, and concatenation then writes the text 'null' rather than SQL NULL.
	 */
	private static String escape(String string)
	{
		if (string == null)
		{
			return null;
		}
		return string.replace("'", "''");
	}

	/**
	 * A copy that fails leaves no file behind, so the next start copies again.
	 */
	private void copyDatabase(File file)
	{
		InputStream is = null;
		OutputStream write = null;
		try
		{
			file.createNewFile();
			is = mContext.getAssets().open(DB_NAME);
			write = new FileOutputStream(file);
			// Transfer bytes from the inputfile to the outputfile
			byte[] buffer = new byte[1024];
			int length;
			// Copies in 1024-byte chunks until read returns -1 at the end of the asset.
			while ((length = is.read(buffer)) > 0)
			{
				write.write(buffer, 0, length);
			}
			// Close the streams
			is.close();
			write.close();
			Log.d(getClass().getSimpleName(), "File does not exists & Newly created");
		}
		catch (IOException e)
		{
			e.printStackTrace();
			// Streams are closed before the delete so the partial file is released.
			try
			{
				if (is != null)
					is.close();
				if (write != null)
					write.close();
			}
			catch (IOException ignored)
			{
			}
			file.delete();
		}
	}

	public void InsertTask(SQLiteDatabase db, ArrayList<PojoTaskRow> TaskList)
	{
		// A null or empty list leaves the table as it is, so an empty result never clears cached
		// tasks. Each execSQL commits on its own unless the caller has opened a transaction.
		if (TaskList != null && TaskList.size() > 0)
		{
			deleteAll(db, "Task");
			for (PojoTaskRow pe : TaskList)
			{
				String isostartdate = pe.getIsostartdate();
				// A blank start date falls back to the sent time, so ordering by isostartdate
				// still has a value; "  " trims to length 0 and is replaced.
				if (isostartdate == null || isostartdate.trim().length() == 0)
				{
					isostartdate = pe.getIsosenttime();
				}

				Log.e("INSERT INTO Task ID", pe.getId());
				// from_person and to_person are looked up in Diary, so names are replaced only if
				// Diary was loaded before the tasks.
				String insert = "INSERT INTO Task (icon,id,notice_archived,page_id,isosenttime,isoduedate,postback_href,modify_href,colour,orange,colourable,test_status,type,from_person,from_href,from_guid,can_archive,date,importance,link_title,link_href,to_person,"
						+ "single_to_guid,duedate,duediff,senttime,msg,Htmlmsg,page_type,"
						+ "isostartdate,startdate,pseudo_from_guid,pseudo_to_guid,senttoself"
						+ ")VALUES ('"
						+ escape(pe.getIcon()) + "','" + escape(pe.getId()) + "','" + escape(pe.getNotice_archived()) + "'"
						+ ",'" + escape(pe.getPage_id()) + "','" + escape(pe.getIsosenttime()) + "'" + ",'"
						+ escape(pe.getIsoduedate()) + "','" + escape(pe.getPostback_href()) + "'" + ",'"
						+ escape(pe.getModify_href()) + "','" + escape(pe.getColour()) + "'," + "'"
						+ escape(pe.getOrange()) + "','" + escape(pe.getColourable()) + "','"
						+ escape(pe.getTest_status()) + "'," + "'" + escape(pe.getType())
						+ "','" + escape(getTeacherName(db, pe.getFrom(), pe.getPseudo_from_guid())) + "'," + "'"
						+ escape(pe.getFrom_href()) + "','"
						+ escape(pe.getFrom_guid()) + "','" + escape(pe.getCan_archive())
						+ "','" + escape(pe.getDate())
						+ "'," + "'" + escape(pe.getImportance())
						+ "','" + escape(pe.getLink_title()) + "','" + escape(pe.getLink_href()) + "'," + "'" + escape(getToName(db, pe.getTo(), pe.getPseudo_to_guid())) + "','"
						+ escape(pe.getSingle_to_guid()) + "'," + "'" + escape(pe.getDuedate()) + "'," + "'"
						+ escape(pe.getDuediff()) + "'," + "'"
						+ escape(pe.getSenttime()) + "'," + "'" + escape(pe.getMsg()) + "'," + "'"
						+ escape(pe.getHtmlmsg()) + "'," + "'"
						+ escape(pe.getPage_Type()) + "'," + "'" + escape(isostartdate) + "'," + "'" + escape(pe.getStartdate()) + "'," + "'"
						+ escape(pe.getPseudo_from_guid()) + "'," + "'" + escape(pe.getPseudo_to_guid()) + "'," + "'" + escape(pe.getSenttoself()) + "')";
				db.execSQL(insert);
			}
		}
	}

	/**
	 * Returns cname from the first Diary row whose cguid matches the pseudo guid. If none matches,
	 * from_person is returned unchanged.
	 */
	private String getTeacherName(SQLiteDatabase db, String from_person, String pseudo_from_guid)
	{
		// A null or empty guid skips the lookup.
		if (!"".equals(pseudo_from_guid) && pseudo_from_guid != null)
		{
			Cursor c = db.rawQuery("Select cname From Diary where cguid='" + escape(pseudo_from_guid) + "'", null);
			c.moveToFirst();

			if (c.getCount() > 0)
			{
				from_person = c.getString(0);
				c.close();
			}
			else
			{
				c.close();
			}
		}

		return from_person;

	}

	/**
	 * Same as getTeacherName, but matches the pseudo to-guid against sguid instead of cguid.
	 */
	private String getToName(SQLiteDatabase db, String to_person, String pseudo_to_guid)
	{
		if (!"".equals(pseudo_to_guid) && pseudo_to_guid != null)
		{
			Cursor c = db.rawQuery("Select cname From Diary where sguid='" + escape(pseudo_to_guid) + "'", null);
			c.moveToFirst();

			if (c.getCount() > 0)
			{
				to_person = c.getString(0);
				c.close();
			}
			else
			{
				c.close();
			}
		}

		return to_person;

	}

	public void InsertDiary(SQLiteDatabase db, ArrayList<PojoEvents> DiaryList)
	{
		// Same replace-all rule as InsertTask: a null or empty list keeps the existing Diary rows.
		if (DiaryList != null && DiaryList.size() > 0)
		{
			deleteAll(db, "Diary");
			for (PojoEvents pe : DiaryList)
			{
				String insert = "INSERT INTO Diary (subject,isostartdate,isoenddate,description,location,starttime,"
						+ "endtime,guid,minutelength,minutestart,crole,cattendee_duid,cname,curl,cmember,"
						+ "rrole,rattendee_duid,rname,rurl,rmember,icon,"
						+ "type,name,year,firstdaymo,dayofweek,dayofmonth,date,month,nicedate, cguid,sguid"
						+ ")VALUES ('" + escape(pe.getSubject()) + "'," + "'" + escape(pe.getIsostartdate()) + "'," + "'"
						+ escape(pe.getIsoenddate()) + "'," + "'" + escape(pe.getDescription()) + "'," + "'"
						+ escape(pe.getLocation()) + "'," + "'"
						+ escape(pe.getStarttime()) + "'," + "'" + escape(pe.getEndtime()) + "'," + "'"
						+ escape(pe.getGuid()) + "'," + "'" + escape(pe.getMinutelength()) + "'," + "'"
						+ escape(pe.getMinutestart()) + "'," + "'"
						+ escape(pe.getCrole()) + "'," + "'" + escape(pe.getCattendee_duid()) + "'," + "'"
						+ escape(pe.getCname()) + "'," + "'" + escape(pe.getCurl()) + "'," + "'"
						+ escape(pe.getCmember()) + "'," + "'"
						+ escape(pe.getRrole()) + "'," + "'" + escape(pe.getRattendee_duid()) + "'," + "'"
						+ escape(pe.getRname()) + "'," + "'" + escape(pe.getRurl()) + "'," + "'"
						+ escape(pe.getRmember()) + "'," + "'"
						+ escape(pe.getIcon()) + "'," + "'" + escape(pe.getType()) + "'," + "'"
						+ escape(pe.getName()) + "'," + "'" + escape(pe.getYear()) + "'," + "'"
						+ escape(pe.getFirstdaymo()) + "'," + "'"
						+ escape(pe.getDayofweek()) + "'," + "'" + escape(pe.getDayofmonth()) + "'," + "'"
						+ escape(pe.getDate()) + "'," + "'" + escape(pe.getMonth()) + "'," + "'"
						+ escape(pe.getNicedate()) + "'," + "'"
						+ escape(pe.getCguid()) + "','" + escape(pe.getSguid()) + "')";
				db.execSQL(insert);
			}
		}
	}

	/**
	 * The secret, device id and base URL are stored with the row, so later changes to
	 * ConstantCodes do not affect rows already queued. Returns the new row id, or -1 if the insert
	 * fails.
	 */
	public long InsertOfflineTask(SQLiteDatabase db, String section_id, String subject, String start_date, String due_date, String message, String pseudo_from_guid,
			String pseudo_to_guid)
	{
		ContentValues row = new ContentValues();
		row.put("section_id", section_id);
		row.put("subjects", subject);
		row.put("start_date", start_date);
		row.put("due_date", due_date);
		row.put("message", message);
		row.put("pseudo_from_guid", pseudo_from_guid);
		row.put("pseudo_to_guid", pseudo_to_guid);
		row.put("ffauth_secret", ConstantCodes.APPLICATION_TOKEN_SECRET);
		row.put("ffauth_device_id", ConstantCodes.DEVICE_ID);
		row.put("baseurl", ConstantCodes.BASE_URL);

		return db.insert("offlinetask", null, row);
	}

	public Cursor getOfflineTask(SQLiteDatabase db)
	{
		return db.rawQuery("SELECT * FROM offlinetask", null);
	}

	/**
	 * Queues a status action for a notice; the receiver posts it to the stored base URL plus
	 * "/tasks".
	 */
	public long InsertTaskStatus(SQLiteDatabase db, String strNotice_id, String strAction)
	{
		ContentValues row = new ContentValues();
		row.put("ffauth_secret", ConstantCodes.APPLICATION_TOKEN_SECRET);
		row.put("ffauth_device_id", ConstantCodes.DEVICE_ID);
		row.put("notice_id", strNotice_id);
		row.put("action", strAction);
		row.put("baseurl", ConstantCodes.BASE_URL);

		return db.insert("TaskStatus", null, row);
	}

	public Cursor getTaskStatus(SQLiteDatabase db)
	{
		return db.rawQuery("SELECT * FROM TaskStatus", null);
	}

	/**
	 * Open tasks between two people; each guid may match either the real column or the pseudo
	 * column. Rows whose test_status or notice_archived is SQL NULL fail the != tests and are left
	 * out, but InsertTask writes the text 'null', which passes. isDueDate chooses whether the
	 * order is by due date or by start date.
	 */
	public Cursor getTask(SQLiteDatabase db, String from_guid, String single_to_guid, boolean isDueDate)
	{
		if (isDueDate)
		{
			return db.rawQuery("SELECT * FROM Task where test_status !='complete' AND notice_archived !='yes' AND (from_guid='" + escape(from_guid) + "' or  pseudo_from_guid='"
					+ escape(from_guid) + "') AND (single_to_guid='"
					+ escape(single_to_guid) + "' or pseudo_to_guid='" + escape(single_to_guid) + "') order by isoduedate ASC", null);
		}
		else
		{
			return db.rawQuery("SELECT * FROM Task where test_status !='complete' AND notice_archived !='yes' AND (from_guid='" + escape(from_guid) + "' or  pseudo_from_guid='"
					+ escape(from_guid) + "') AND (single_to_guid='"
					+ escape(single_to_guid) + "' or pseudo_to_guid='" + escape(single_to_guid) + "') order by isostartdate ASC", null);
		}
	}

	/**
	 * Open tasks for to_person that were marked senttoself='yes'.
	 */
	public Cursor getTask(SQLiteDatabase db, String to_person, boolean isDueDate)
	{
		if (isDueDate)
		{
			return db.rawQuery("SELECT * FROM Task where test_status !='complete' AND notice_archived !='yes' AND to_person='" + escape(to_person) + "' AND senttoself='yes' order by isoduedate ASC",
					null);
		}
		else
		{
			return db.rawQuery("SELECT * FROM Task where test_status !='complete' AND notice_archived !='yes' AND to_person='" + escape(to_person) + "' AND senttoself='yes' order by isostartdate ASC",
					null);
		}

	}

	public Cursor getTask(SQLiteDatabase db, boolean isDueDate)
	{
		if (isDueDate)
		{
			return db.rawQuery("SELECT * FROM Task where test_status !='complete' AND notice_archived !='yes' order by isoduedate ASC", null);
		}
		else
		{
			return db.rawQuery("SELECT * FROM Task where test_status !='complete' AND notice_archived !='yes' order by isostartdate ASC", null);
		}

	}

	/**
	 * No status or archive filter: returns every task between the two guids, whether complete or
	 * not, in the chosen date order.
	 */
	public Cursor getCompletedTask(SQLiteDatabase db, String from_guid, String single_to_guid, boolean isDueDate)
	{
		if (isDueDate)
		{
			return db.rawQuery("SELECT * FROM Task where (from_guid='" + escape(from_guid) + "' or  pseudo_from_guid='" + escape(from_guid) + "') AND (single_to_guid='"
					+ escape(single_to_guid) + "' or pseudo_to_guid='" + escape(single_to_guid) + "') order by isoduedate ASC", null);
		}
		else
		{
			return db.rawQuery("SELECT * FROM Task where (from_guid='" + escape(from_guid) + "' or  pseudo_from_guid='" + escape(from_guid) + "') AND (single_to_guid='"
					+ escape(single_to_guid) + "' or pseudo_to_guid='" + escape(single_to_guid) + "') order by isostartdate ASC", null);
		}
	}

	/**
	 * Every senttoself task for to_person, without a status or archive filter.
	 */
	public Cursor getCompletedTask(SQLiteDatabase db, String to_person, boolean isDueDate)
	{
		if (isDueDate)
		{
			return db.rawQuery("SELECT * FROM Task where to_person='" + escape(to_person) + "' AND senttoself='yes' order by isoduedate ASC", null);
		}
		else
		{
			return db.rawQuery("SELECT * FROM Task where to_person='" + escape(to_person) + "' AND senttoself='yes' order by isostartdate ASC", null);
		}

	}

	/**
	 * Every task row, without a status or archive filter.
	 */
	public Cursor getCompletedTask(SQLiteDatabase db, boolean isDueDate)
	{
		if (isDueDate)
		{
			return db.rawQuery("SELECT * FROM Task order by isoduedate ASC", null);
		}
		else
		{
			return db.rawQuery("SELECT * FROM Task order by isostartdate ASC", null);
		}

	}

	public Cursor getTask(SQLiteDatabase db)
	{
		return db.rawQuery("SELECT * FROM Task", null);
	}

	public Cursor getDairy(SQLiteDatabase db)
	{
		return db.rawQuery("SELECT * FROM Diary", null);
	}

	public Cursor getDiary(SQLiteDatabase db, String Date)
	{
		return db.rawQuery("SELECT * FROM Diary where Date='" + escape(Date) + "'", null);
	}

	/**
	 * One row per subject and cguid among chairperson entries. SQLite decides which row in each
	 * group supplies the columns that are not grouped.
	 */
	public Cursor getDiary(SQLiteDatabase db)
	{
		return db.rawQuery("SELECT * FROM Diary WHERE crole = 'chairperson' GROUP BY subject || cguid ORDER BY subject, cguid", null);
	}

	public void deleteAll(SQLiteDatabase db, String table_name)
	{
		// A null where clause deletes every row.
		db.delete(table_name, null, null);
	}

	public void InsertBookMarks(SQLiteDatabase db, ArrayList<PojoBookmarks> bokmarksList)
	{
		// Same replace-all rule as the other bulk loads. ContentValues bind the values, so no
		// escaping is needed.
		if (bokmarksList != null && bokmarksList.size() > 0)
		{
			deleteAll(db, "Bookmark");
			for (PojoBookmarks pb : bokmarksList)
			{
				ContentValues values = new ContentValues();
				values.put("type", pb.getType());
				values.put("link_href", pb.gethRef());
				values.put("title", pb.getTitle());
				values.put("isosenttime", pb.getIsosenttime());
				db.insert("Bookmark", null, values);
			}
		}
	}

	public Cursor getPersonalBookmarks(SQLiteDatabase db, String type)
	{

		return db.rawQuery("SELECT * FROM Bookmark WHERE type = '" + escape(type) + "'", null);
	}

	public Cursor getRecoBookmarks(SQLiteDatabase db, String type)
	{
		// The five bookmarks of that type with the highest isosenttime, compared as text.
		return db.rawQuery("SELECT * FROM Bookmark WHERE type = '" + escape(type) + "' order by isosenttime DESC limit 5", null);
	}

	public Cursor getduedate(SQLiteDatabase db, String name)
	{
		// Ordered by the duedate text rather than isoduedate, so the order follows however duedate
		// is formatted.
		return db.rawQuery("Select isoduedate,duedate from Task where from_person='" + escape(name) + "' order by duedate", null);
	}

	public long deleterecord(SQLiteDatabase db, String tblName, String whereClause, String whereArgs)
	{
		// whereClause must contain exactly one ? placeholder; returns the number of rows removed.
		String[] str = { whereArgs };
		return db.delete(tblName, whereClause, str);
	}

}
