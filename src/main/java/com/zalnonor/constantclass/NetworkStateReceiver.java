/*
 * On a connectivity broadcast that reports a connected network, starts a background task that
 * replays work queued while offline. Rows of offlineTask are posted as form data to each row's
 * stored base URL plus the personal-task path, then rows of TaskStatus are posted to their stored
 * base URL plus "/tasks". A row is deleted when the server answers 200 or when its URL does not
 * start with "http"; any other status or a caught I/O error leaves it queued for the next
 * connected broadcast. If any upload succeeded, a shared-preferences flag is set. onReceive sets
 * mContext and the preference editor, and the task depends on both.
 */
package com.zalnonor.constantclass;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import com.zalnonor.R;
import com.zalnonor.database.DBHelper;
import com.zalnonor.myapplication.MyApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class NetworkStateReceiver extends BroadcastReceiver
{
	String ResponcePhrasseaddTask, ResponcePhrasseDone;
	/**
	 * Reassigned on every onReceive; the upload task commits its flag through MyEditor, so it
	 * needs onReceive to have run first.
	 */
	SharedPreferences MyPrefs;
	SharedPreferences.Editor MyEditor;

	/**
	 * Kept as a field so the inner task, which runs after onReceive returns, can open the database
	 * and read string resources.
	 */
	private Context mContext;

	@Override
	public void onReceive(Context context, Intent intent)
	{
		Log.d("app", "Network connectivity change");
		mContext = context;
		// The preferences file is named after the app_name string resource and is private to the
		// app.
		MyPrefs = context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE);
		MyEditor = MyPrefs.edit();
		// Broadcasts without extras are ignored.
		if (intent.getExtras() != null)
		{
			NetworkInfo ni = (NetworkInfo) intent.getExtras().get(ConnectivityManager.EXTRA_NETWORK_INFO);
			// Only the CONNECTED state starts an upload; a missing network info or any other state
			// does nothing.
			if (ni != null && ni.getState() == NetworkInfo.State.CONNECTED)
			{
				// A new instance is created per broadcast because an AsyncTask can be executed
				// only once.
				new UplaodOfflineStoreTaskAsyncTask().execute();
			} else
			{
				intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, Boolean.FALSE);
			}
		}
	}

	/**
	 * Reads the stream as UTF-8 line by line and appends "\n" after each line, so input "a\nb"
	 * gives "a\nb\n". A null stream gives "". The stream is closed in finally even if reading
	 * throws, and the IOException still reaches the caller.
	 */
	public String convertStreamToString(InputStream is) throws IOException
	{
		if (is != null)
		{
			StringBuilder sb = new StringBuilder();
			String line;

			try
			{
				BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
				while ((line = reader.readLine()) != null)
				{
					sb.append(line).append("\n");
				}
			}
			finally
			{
				is.close();
			}
			return sb.toString();
		}
		else
		{
			return "";
		}
	}

	// Uploads tasks and task status changes that were stored while offline
	class UplaodOfflineStoreTaskAsyncTask extends AsyncTask<Object, Void, Void>
	{
		/**
		 * Set when any row in either table gets status 200; checked once after both loops to
		 * decide whether to write the preference flag.
		 */
		boolean isTaskUploaded = false;
		DBHelper dbHelper;
		SQLiteDatabase db;

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			dbHelper = new DBHelper(mContext);
			// Opened on the UI thread and closed in onPostExecute.
			db = SQLiteDatabase.openDatabase(mContext.getDatabasePath(DBHelper.DB_NAME).getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE);
		}

		@Override
		protected Void doInBackground(Object... params)
		{
			DBHelper dbHelper = new DBHelper(mContext);
			// These locals shadow the fields, so the background work uses its own helper and
			// handle, opened from MyApplication.DB_PATH.
			SQLiteDatabase db = SQLiteDatabase.openDatabase(MyApplication.DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);
			Cursor cursor = dbHelper.getOfflineTask(db);
			// With zero rows the do-while is skipped, since its body would otherwise read from an
			// invalid cursor position.
			cursor.moveToFirst();
			if(cursor.getCount()!=0)
			{
				do
				{
					try
					{
						HttpClient httpclient = new DefaultHttpClient();
						String url = cursor.getString(10) + "/Admin/taskPersonalAdd.aspx";
						System.out.println("ResponcePhrasseDoneResponcePhrasseDone " + url);
						// A row that can never be posted is deleted instead of retried; a null
						// prefix gives "null/Admin/taskPersonalAdd.aspx" and is dropped. Inside a
						// do-while, continue jumps to the moveToNext condition, so the loop still
						// advances.
						if (!url.startsWith("http"))
						{
							dbHelper.deleterecord(db, "offlineTask", "rowid = ?", cursor.getString(0) + "");
							continue;
						}
						HttpPost httppost = new HttpPost(url);

						List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
						nameValuePairs.add(new BasicNameValuePair("section_id", cursor.getString(1)));
						nameValuePairs.add(new BasicNameValuePair("ffauth_secret", cursor.getString(8)));
						nameValuePairs.add(new BasicNameValuePair("ffauth_device_id", cursor.getString(9)));
						nameValuePairs.add(new BasicNameValuePair("start_date", cursor.getString(3)));
						nameValuePairs.add(new BasicNameValuePair("due_date", cursor.getString(4)));
						nameValuePairs.add(new BasicNameValuePair("message", cursor.getString(5)));

						// If column 6 contains "Personal", the pseudo guid fields are left out of
						// the form; any other value sends both the from and the to guid.
						if (!cursor.getString(6).toString().contains("Personal"))
						{
							nameValuePairs.add(new BasicNameValuePair("pseudo_from_guid", cursor.getString(6)));
							nameValuePairs.add(new BasicNameValuePair("pseudo_to_guid", cursor.getString(7)));
						}

						httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
						// Execute HTTP Post Request
						Log.i("url", httppost.getURI().toString());
						HttpResponse response = httpclient.execute(httppost);
						// Only status 200 removes the row, so a 4xx or 5xx answer keeps it for the
						// next connection.
						if (response.getStatusLine().getStatusCode() == 200)
						{
							dbHelper.deleterecord(db, "offlineTask", "rowid = ?", cursor.getString(0) + "");
							isTaskUploaded = true;
						}
						httpclient.getConnectionManager().shutdown();
					}
					catch (ClientProtocolException e)
					{
						e.printStackTrace();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
				while (cursor.moveToNext());
			}
			cursor.close();
			// Status changes are replayed only after the task-add loop has finished with every
			// row.
			cursor = dbHelper.getTaskStatus(db);
			cursor.moveToFirst();
			if(cursor.getCount()!=0)
			{
				do
				{
					try
					{
						HttpClient httpclient = new DefaultHttpClient();
						// Column 5 is the URL prefix here; the same http-prefix and status-200
						// rules as the task loop apply.
						String url = cursor.getString(5) + "/tasks";
						if (!url.startsWith("http"))
						{
							dbHelper.deleterecord(db, "TaskStatus", "rowid = ?", cursor.getString(0) + "");
							continue;
						}
						HttpPost httppost = new HttpPost(url);

						List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
						nameValuePairs.add(new BasicNameValuePair("ffauth_secret", cursor.getString(1)));
						nameValuePairs.add(new BasicNameValuePair("ffauth_device_id", cursor.getString(2)));
						nameValuePairs.add(new BasicNameValuePair("notice_id", cursor.getString(3)));
						nameValuePairs.add(new BasicNameValuePair("action", cursor.getString(4)));
						httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
						// Execute HTTP Post Request
						Log.i("url", httppost.getURI().toString());
						HttpResponse response = httpclient.execute(httppost);
						Log.i("Responce Code", ":" + response.getStatusLine().getStatusCode());
						if (response.getStatusLine().getStatusCode() == 200)
						{
							dbHelper.deleterecord(db, "TaskStatus", "rowid = ?", cursor.getString(0) + "");
							isTaskUploaded = true;
						}
						httpclient.getConnectionManager().shutdown();
					}
					catch (ClientProtocolException e)
					{
						e.printStackTrace();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
				while (cursor.moveToNext());
			}
			cursor.close();
			// This task's own handle; the one from onPreExecute is closed in onPostExecute.
			db.close();
			dbHelper.close();
			// The flag is written once per run, after both tables are processed, and commit writes
			// it synchronously on the background thread.
			if (isTaskUploaded)
			{
				MyEditor.putBoolean(mContext.getString(R.string.isOfflineDataChnages), true);
				MyEditor.commit();
				isTaskUploaded = false;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			try
			{
				// Nulling the fields means a repeated close does nothing.
				if (db != null)
				{
					db.close();
					db = null;
				}
				if (dbHelper != null)
				{
					dbHelper.close();
					dbHelper = null;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

}
