/*
 * Shows one task's details (subject, sender, set and due dates, message, upcoming lesson dates)
 * and lets the user submit work online or switch the task between done and still to do. The task
 * comes from a serialized "TaskRow" extra, or is loaded from the local Task table by
 * MyApplication.id when a notification extra is present. initVariable fills the views on creation,
 * and setdata refills them when onNewIntent brings a new task. Taps on dates and lessons go
 * through gotoDairy, which hands the date to DiaryActivity through its static fields. Offline
 * tasks post their new status through DoneUndoneAsyncTask when the network is reachable, and
 * otherwise queue it through DBHelper.InsertTaskStatus.
 */
package com.zalnonor;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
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
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

import pojo.PojoEvents;
import pojo.PojoTaskRow;

public class TaskDetail extends BaseActivity implements View.OnClickListener
{
	/**
	 * The task on screen: replaced by onNewIntent, overwritten from the database by
	 * getpushNoticationTask, and never null once initVariable has run.
	 */
	private PojoTaskRow taskRow;
	private TextView txtSubject, txtName;
	private Button btnSubmit;
	private View vCircle;
	private ActionBar mActionBar;
	/**
	 * Either "done" or "doneundo", chosen in onClick from the button label and read by
	 * DoneUndoneAsyncTask and by the offline insert.
	 */
	private String action;
	private TextView txtSetDate;
	private TextView txtDueDate;
	private ListView lstViewUpcommingLesson;
	private TextView txtTaskDescription;
	/**
	 * Private preferences named after the app; the editor is used only to raise the
	 * ispushtaskadded flag.
	 */
	private SharedPreferences MyPrefs;
	private SharedPreferences.Editor MyEditor;
	/**
	 * Raw isostartdate strings kept in the same order and size as the labels from
	 * getUpComingLesson, so a list position maps back to its date.
	 */
	ArrayList<String> taskUpcommingList;
	/**
	 * Static, so one listener is shared by every TaskDetail instance until it is cleared on back
	 * or in gotoDairy.
	 */
	public static ChangeListner changeListner;
	/**
	 * Becomes true after a successful status post or after opening online submission; it is
	 * reported to the listener on back.
	 */
	boolean isDataChange;

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		// The listener hears about a change only when one happened, but it is cleared in every
		// case so a later TaskDetail does not reuse it.
		if(changeListner!=null && isDataChange)
		{
			changeListner.onDataChange(isDataChange);
			changeListner=null;
		}
		changeListner=null;
	}
	
	public void setChangeListner(ChangeListner changeListner)
	{
		// Writes the static field, so the listener applies to whichever TaskDetail instance runs
		// next, not just this object.
		TaskDetail.changeListner = changeListner;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Order matters: taskRow must be loaded before initVariable reads it, and mActionBar must
		// be set before setAction uses it.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.task_detail);

		MyPrefs = getSharedPreferences(getString(R.string.app_name),Context.MODE_PRIVATE);
		MyEditor = MyPrefs.edit();
		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			taskRow=(PojoTaskRow)getIntent().getSerializableExtra("TaskRow");
			// The flag is always staged when extras exist, but it is committed only when no
			// listener is registered; otherwise it stays pending in this editor.
			MyEditor.putBoolean(getString(R.string.ispushtaskadded), true);
			if(changeListner==null)
			{
				MyEditor.commit();
			}
		}
		// Either notification extra reloads the task from the database by MyApplication.id,
		// overwriting any fields already taken from the TaskRow extra.
		if (getIntent().hasExtra("extra_name"))
		{
			getpushNoticationTask(MyApplication.id);
		}
		else if (getIntent().hasExtra("extra_name1"))
		{
			getpushNoticationTask(MyApplication.id);
		}
		else
		{
			taskRow=(PojoTaskRow)getIntent().getSerializableExtra("TaskRow");
		}

		initVariable();
		initListener();

		mActionBar = getActionBar();
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setHomeButtonEnabled(true);

		setAction();
		((MyApplication) getApplicationContext()).addActivity(this);

	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// setIntent is called so that later getIntent calls see the new extras rather than the
		// launch intent.
		setIntent(intent);

		Bundle extras = intent.getExtras();
		Log.i("dbg", "onNewIntent");
		if (extras != null)
		{
			PojoTaskRow taskRowtemp=(PojoTaskRow)getIntent().getSerializableExtra("TaskRow");
			Log.i("dbg", "Extra6 bool: " + extras.containsKey("extra_name1"));
			// Only a non-null TaskRow replaces the current task; notification extras are only
			// logged here and never re-queried.
			if (taskRowtemp != null)
			{
				taskRow=taskRowtemp;
				setdata();
				MyEditor.putBoolean(getString(R.string.ispushtaskadded), true);
				if(changeListner==null)
				{
					MyEditor.commit();
				}
			}
		}

	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Static visibility flag: true while this screen is resumed and cleared again in onPause.
		BaseActivity.isApplicationVisible=true;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		BaseActivity.isApplicationVisible=false;
	}
	/// Set up the custom action bar.
	public void setAction()
	{
		// The built-in title is blanked so that only the custom view's txtTitle, set to "Task
		// Details", shows, with its subtitle view hidden.
		LayoutInflater inflater = LayoutInflater.from(this);
		mActionBar.setTitle("");
		mActionBar.setSubtitle(null);
		View view = inflater.inflate(R.layout.custom_action_bar, null);
		Drawable d = getResources().getDrawable(R.drawable.bg_bottom_background);

		((TextView) view.findViewById(R.id.txtTitle)).setText("Task Details");
		(view.findViewById(R.id.txtSubTitle)).setVisibility(View.GONE);

		mActionBar.setBackgroundDrawable(d);
		mActionBar.setCustomView(view);
		mActionBar.setDisplayShowCustomEnabled(true);
	}

	public void getpushNoticationTask(String id)
	{

		// The path is stored in the shared static so that getUpComingLesson and
		// DoneUndoneAsyncTask, which open MyApplication.DB_PATH, use the same file.
		MyApplication.DB_PATH = getApplicationContext().getDatabasePath(DBHelper.DB_NAME).getAbsolutePath();
		SQLiteDatabase db = SQLiteDatabase.openDatabase(MyApplication.DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);

		Cursor cursor = db.rawQuery("SELECT * FROM Task where id=?", new String[] { String.valueOf(id) });

		Log.e("count", cursor.getCount() + "");
		// Only the first matching row is used. With no row, taskRow stays as it was, possibly
		// null, and initVariable then substitutes an empty PojoTaskRow.
		if (cursor != null && cursor.getCount() > 0)
		{
			cursor.moveToFirst();
			// Values are copied into the task from the "TaskRow" extra, or into a new one when
			// the notification carried none.
			if (taskRow == null)
			{
				taskRow = new PojoTaskRow();
			}
			if (taskRow != null)
			{

				// Indices are positions in SELECT *, so they depend on the Task table's column
				// order. Column 0 is skipped, column 1 holds the id, and index 29 is not copied.
				taskRow.setId(cursor.getString(1));

				taskRow.setNotice_archived(cursor.getString(2));

				taskRow.setPage_id(cursor.getString(3));

				taskRow.setIsosenttime(cursor.getString(4));

				taskRow.setIsoduedate(cursor.getString(5));

				taskRow.setPostback_href(cursor.getString(6));

				taskRow.setModify_href(cursor.getString(7));

				taskRow.setColour(cursor.getString(8));

				taskRow.setOrange(cursor.getString(9));

				taskRow.setColourable(cursor.getString(10));

				taskRow.setTest_status(cursor.getString(11));

				taskRow.setType(cursor.getString(12));

				taskRow.setFrom(cursor.getString(13));

				taskRow.setFrom_href(cursor.getString(14));

				taskRow.setFrom_guid(cursor.getString(15));

				taskRow.setCan_archive(cursor.getString(16));

				taskRow.setDate(cursor.getString(17));

				taskRow.setImportance(cursor.getString(18));

				taskRow.setLink_title(cursor.getString(19));

				taskRow.setLink_href(cursor.getString(20));

				taskRow.setTo(cursor.getString(21));

				taskRow.setSingle_to_guid(cursor.getString(22));

				taskRow.setDuedate(cursor.getString(23));

				taskRow.setDuediff(cursor.getString(24));

				taskRow.setSenttime(cursor.getString(25));

				taskRow.setMsg(cursor.getString(26));

				taskRow.setHtmlmsg(cursor.getString(27));

				taskRow.setPage_Type(cursor.getString(28));
				taskRow.setIsostartdate(cursor.getString(30));

				taskRow.setStartdate(cursor.getString(31));

				taskRow.setPseudo_from_guid(cursor.getString(32));

				taskRow.setPseudo_to_guid(cursor.getString(33));

				taskRow.setSenttoself(cursor.getString(34));

				// The subject is derived from the row just filled. Its presence sets the subject
				// flag, and DiaryActivity.getSubjectId maps it to the colour resource later used
				// for vCircle.
				String sub = getSubject(taskRow);
				if (sub != null && sub.trim().length() != 0)
				{
					taskRow.setSubject(true);
				}
				else
				{
					taskRow.setSubject(false);
				}
				taskRow.setColor(DiaryActivity.getSubjectId(sub));
			}
			else
				Log.e("taskrow", "null");
		}
		cursor.close();
		db.close();

	}

	// Collects the upcoming lesson dates for the task's recipient
	public ArrayList<String> getUpComingLesson()
	{
		// Two lists are built together: taskList holds display labels and taskUpcommingList holds
		// the raw dates, at the same indices.
		ArrayList<String> taskList = new ArrayList<String>();
		taskUpcommingList=new ArrayList<String>();

		Calendar dt = Calendar.getInstance();
		Date d = dt.getTime();

		SQLiteDatabase db = SQLiteDatabase.openDatabase(MyApplication.DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);
		// The query returns distinct start dates from Diary for the task's single_to_guid. There
		// is no ORDER BY, so list order is whatever SQLite returns.
		Cursor cursor = db.rawQuery("Select DISTINCT(isostartdate) from Diary where sguid=? Group by isostartdate", new String[] { String.valueOf(taskRow.getSingle_to_guid()) });
		cursor.moveToFirst();
		for (int i = 0; i < cursor.getCount(); i++)
		{

			try
			{
				// Only dates strictly after the current moment are kept, so a lesson earlier today
				// is dropped. A row that fails to parse is logged and skipped.
				if (Utils.fullDateFormat.parse(cursor.getString(0)).after(d))
				{

					Date date =dt.getTime();
					// date1 is midnight of today. For example, at 14:30 it becomes 00:00 of the
					// same day, so the label is worked out relative to the start of the day.
					Date date1=new Date(date.getYear(), date.getMonth(), date.getDate());
					String startDate = Utils.getUpcommingNearDayStatus(date1, cursor.getString(0));
					taskUpcommingList.add(cursor.getString(0));
					taskList.add(startDate);
				}
			} catch (ParseException e)
			{
				e.printStackTrace();
			}

			// The advance sits outside the try, so a parse failure still moves to the next row
			// instead of repeating it.
			cursor.moveToNext();
		}
		cursor.close();
		if(db != null)
		{
			try 
			{
				db.close();
			}
			catch (Exception e) {
				e.printStackTrace();
			}

		}
		return taskList;
	}

	private void initListener()
	{
		// Date taps are wired in initVariable; only the submit button and subject are registered
		// here.
		btnSubmit.setOnClickListener(this);
		txtSubject.setOnClickListener(this);
	}

	private void initVariable()
	{
		vCircle = findViewById(R.id.circleview);
		btnSubmit = (Button) findViewById(R.id.btnSubmitWork);
		txtSubject = (TextView) findViewById(R.id.txtSubject);
		txtName = (TextView) findViewById(R.id.txtName);
		txtSetDate = (TextView) findViewById(R.id.txt_set);
		txtSetDate.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow, 0);
		txtDueDate = (TextView) findViewById(R.id.txt_due);
		txtDueDate.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow, 0);

		txtTaskDescription = (TextView) findViewById(R.id.txt_detail);
		lstViewUpcommingLesson = (ListView) findViewById(R.id.lst_upcoming_lesson_1);

		txtSetDate.setOnClickListener(this);
		txtDueDate.setOnClickListener(this);
		// With neither an extra nor a database row, an empty task is used so that the view code
		// below has an object to read.
		if(taskRow == null)
		{
			taskRow = new PojoTaskRow();
		}
		vCircle.setBackgroundResource(taskRow.getColor());

		// With a subject, the subject, the sender and the colour circle are shown; without one,
		// the sender takes the subject slot and the name and circle are hidden.
		String subject = BaseActivity.getSubject(taskRow);
		if (subject != null && subject.trim().length() > 0)
		{
			txtSubject.setText(subject);
			txtName.setText(taskRow.getFrom());
		}
		else
		{
			txtSubject.setText(taskRow.getFrom());
			txtName.setVisibility(View.GONE);
			vCircle.setVisibility(View.GONE);
		} 

		Calendar dt = Calendar.getInstance();
		Date date  = dt.getTime();
		Date date1=new Date(date.getYear(), date.getMonth(), date.getDate());
		txtSetDate.setText(Utils.getUpcommingNearDayStatus(date1, taskRow.getIsostartdate()));
		txtDueDate.setText(Utils.getUpcommingNearDayStatus(date1, taskRow.getIsoduedate()));
		txtTaskDescription.setText(taskRow.getMsg());

		// getUpComingLesson also refills taskUpcommingList, which the click handler indexes. The
		// label is hidden when there are no future lessons.
		ArrayList<String> tmp = getUpComingLesson();
		if (tmp.size() > 0)
		{
			lstViewUpcommingLesson.setAdapter(new ArrayAdapter<String>(this, R.layout.actonbar, tmp));
			lstViewUpcommingLesson.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3)
				{
					{
						// The bounds check ignores any click position that has no matching date in
						// the parallel list.
						if(taskUpcommingList!=null && taskUpcommingList.size() > index)
						{
							try
							{
								String date = taskUpcommingList.get(index);
								if(date != null && date.trim().length() > 0)
								{
									try
									{
										gotoDairy(date);
									}catch(Exception e)
									{
										e.printStackTrace();
									}
								}
							}catch(Exception e)
							{  
								e.printStackTrace();
							}
						}
					}
				}
			});
		}
		else
		{
			findViewById(R.id.lbl_upcoming_lesson).setVisibility(View.GONE);
		}
		// An online task that is not archived offers online submission, and an archived one hides
		// the button. Other tasks show "Mark as still to do" when archived or complete, and "Mark
		// as done" otherwise. onClick matches this exact label text.
		if (taskRow.getType().equalsIgnoreCase("onlinetask"))
		{
			if (!taskRow.getNotice_archived().equalsIgnoreCase("yes"))
			{
				btnSubmit.setText("Submit work online");
			}
			else
			{
				btnSubmit.setVisibility(View.GONE);
			}
		}
		else
		{
			if (taskRow.getNotice_archived().equalsIgnoreCase("yes") || taskRow.getTest_status().equalsIgnoreCase("complete"))
			{
				btnSubmit.setText("Mark as still to do");
			}
			else
			{
				btnSubmit.setText("Mark as done");
			}
		}

	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.txt_set:
		{
			// Only a non-blank date navigates to the diary.
			if(taskRow.getIsostartdate() !=null && taskRow.getIsostartdate().trim().length() > 0)
			{
				gotoDairy(taskRow.getIsostartdate());
			}
		}
		break;
		case R.id.txt_due:
		{
			if(taskRow.getIsoduedate() !=null && taskRow.getIsoduedate().trim().length() > 0)
			{
				gotoDairy(taskRow.getIsoduedate());
			}
		}
		break;
		case R.id.btnSubmitWork:
			// Needs the network. The page is opened in a browser through the getsession URL, with
			// prelogin holding link_href encoded except for "/". For example, "/tasks/5?x=1"
			// becomes "/tasks/5%3Fx%3D1".
			if (taskRow.getType().equalsIgnoreCase("onlinetask"))
			{
				if(((MyApplication) getApplicationContext()).checkNetworkRechability())
				{
					isDataChange=true;
					String url = ConstantCodes.BASE_URL + "/login/api/getsession?ffauth_secret="+ConstantCodes.APPLICATION_TOKEN_SECRET+"&ffauth_device_id="+ConstantCodes.DEVICE_ID+"&prelogin="+Uri.encode(taskRow.getLink_href(), "/");
					Log.e("Link_href", "" + taskRow.getLink_href());
					Intent i = new Intent(Intent.ACTION_VIEW); 
					i.setData(Uri.parse(url));
					startActivity(i);
				}
				else
				{
					networkStatusAlert();
				}
			}
			else if (taskRow.getType().equalsIgnoreCase("offlinetask"))
			{
				// The action is read back from the button label, so a label that does not contain
				// "Mark as still to do" sends "done".
				if (btnSubmit.getText().toString().contains("Mark as still to do"))
				{
					action = "doneundo";
				}
				else
				{
					action = "done";
				}

				// When online the status goes to the server. Otherwise it is queued locally, and a
				// positive row id shows an alert whose OK closes the screen. Task types other than
				// these two do nothing.
				if(((MyApplication) getApplicationContext()).checkNetworkRechability())
				{
					new DoneUndoneAsyncTask().execute();
				}
				else{ 
					DBHelper dbHelper =new DBHelper(this);
					SQLiteDatabase db = SQLiteDatabase.openDatabase(getDatabasePath(DBHelper.DB_NAME).getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE);
					long ld=dbHelper.InsertTaskStatus(db, taskRow.getId(), action);
					if(ld >0){
						showAlert("Alert", getResources().getString(R.string.offlineupdate),true);
					}
					Log.e("Long", ld+"");
				}
			}

			break;

		default:
			break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The home arrow goes through onBackPressed so that listener notification runs. true is
		// returned for every item.
		if(item.getItemId() == android.R.id.home)
		{
			onBackPressed();
		}
		return true;
	}

	private void gotoDairy(String date)
	{
		// The date is parsed before any static field is set. A parse failure therefore leaves
		// DiaryActivity untouched and this screen open.
		ActionBar homeActionBar = Home.getmActionBar();
		try 
		{
			// There are three routes: a registered listener is asked to change the diary and is
			// then cleared; a visible Home action bar is switched to navigation item 0; otherwise
			// a new Home is started. Each route then finishes this screen.
			if(changeListner!=null)
			{
				DiaryActivity.taskDate = Utils.fullDateFormat.parse(date);
				DiaryActivity.isFromTaskDetail=true;
				changeListner.chnageDiary("");
				changeListner=null;

				finish();

			}
			else if(homeActionBar.isShowing())
			{
				DiaryActivity.taskDate = Utils.fullDateFormat.parse(date);
				DiaryActivity.isFromTaskDetail=true;
				homeActionBar.setSelectedNavigationItem(0);
				finish();	
			}
			else
			{
				DiaryActivity.taskDate = Utils.fullDateFormat.parse(date);
				DiaryActivity.isFromTaskDetail=true;
				Intent i = new Intent(this, Home.class);
				startActivity(i);
				finish();					
			}
		} catch (ParseException e)
		{
			e.printStackTrace();
		}
	}

	public void networkStatusAlert()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Alert");
		builder.setMessage(R.string.networkalert);
		builder.setPositiveButton("Settings", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// FLAG_ACTIVITY_NEW_TASK opens the wireless settings screen in its own task.
				Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	public String convertStreamToString(InputStream is) throws IOException
	{
		// Lines are decoded as UTF-8 and each is followed by "\n", so "a\r\nb" gives "a\nb\n". The
		// stream is closed even when reading throws, and null input gives "".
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

	public static HttpClient getNewHttpClient()
	{
		try
		{
			// Builds an HTTP/1.1 client with a UTF-8 content charset. It uses plain sockets on
			// port 80 and the default SSL factory with the browser-compatible hostname verifier on
			// port 443, through a thread-safe connection manager.
			SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
			sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, "UTF-8");

			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
			registry.register(new Scheme("https", sf, 443));

			ClientConnectionManager ccm = new ThreadSafeClientConnManager(
					params, registry);

			return new DefaultHttpClient(ccm, params);
		}
		catch (Exception e)
		{
			Log.e("MyGsonParser", e.toString());
			return new DefaultHttpClient();
		}
	}

	private void showAlert(String title,String msg,final boolean isFinsiActivity) 
	{
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

		alertDialog.setTitle(title);
		alertDialog.setMessage(msg);
		alertDialog.setPositiveButton("OK",new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				dialog.cancel();
				// The flag decides whether OK also closes the screen; the offline-queue alert
				// passes true and the server error alert passes false.
				if(isFinsiActivity)
				{
				finish();
				}
			}
		});
		alertDialog.show();
	} 

	public void setdata(){
		// A task shown before may have hidden these; each task starts with them shown.
		txtName.setVisibility(View.VISIBLE);
		vCircle.setVisibility(View.VISIBLE);
		btnSubmit.setVisibility(View.VISIBLE);
		findViewById(R.id.lbl_upcoming_lesson).setVisibility(View.VISIBLE);
		// Refills the same views as initVariable for a task delivered through onNewIntent. Unlike
		// initVariable, it clears a stale lesson adapter and also considers the recipient when
		// choosing the button.
		vCircle.setBackgroundResource(taskRow.getColor());

		String subject = BaseActivity.getSubject(taskRow);
		if (subject != null && subject.trim().length() > 0)
		{
			txtSubject.setText(subject);
			txtName.setText(taskRow.getFrom());
		}
		else
		{
			txtSubject.setText(taskRow.getFrom());
			txtName.setVisibility(View.GONE);
			vCircle.setVisibility(View.GONE);
		} 

		Calendar dt = Calendar.getInstance();
		Date date  = dt.getTime();
		Date date1=new Date(date.getYear(), date.getMonth(), date.getDate());
		txtSetDate.setText(Utils.getUpcommingNearDayStatus(date1, taskRow.getIsostartdate()));
		txtDueDate.setText(Utils.getUpcommingNearDayStatus(date1, taskRow.getIsoduedate()));
		txtTaskDescription.setText(taskRow.getMsg());

		ArrayList<String> tmp = getUpComingLesson();
		if (tmp.size() > 0)
		{
			lstViewUpcommingLesson.setAdapter(new ArrayAdapter<String>(this, R.layout.actonbar, tmp));
			lstViewUpcommingLesson.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3)
				{
					{
						if(taskUpcommingList!=null && taskUpcommingList.size() > index)
						{
							try
							{
								String date = taskUpcommingList.get(index);
								if(date != null && date.trim().length() > 0)
								{
									gotoDairy(date);
								}
							}catch(Exception e)
							{  
								e.printStackTrace();
							}
						}
					}
				}
			});
		}
		else
		{
			findViewById(R.id.lbl_upcoming_lesson).setVisibility(View.GONE);
			// The adapter is removed so that lessons from the previously shown task do not remain
			// on screen.
			lstViewUpcommingLesson.setAdapter(null);
		}
		if (taskRow.getType().equalsIgnoreCase("onlinetask"))
		{
			if (!taskRow.getNotice_archived().equalsIgnoreCase("yes"))
			{
				btnSubmit.setText("Submit Work Online");
			}
			else
			{
				btnSubmit.setVisibility(View.GONE);
			}
		}
		else
		{
			// A task addressed to "you" follows the initVariable rule. For any other recipient, an
			// archived task hides the button, while "no" with "complete" offers "Mark as still to
			// do"; for example, recipient "Class 7", archived "no", status "complete" gives that
			// label.
			if (taskRow.getTo().trim().equalsIgnoreCase("you"))
			{
				if (taskRow.getNotice_archived().equalsIgnoreCase("yes") || taskRow.getTest_status().equalsIgnoreCase("complete"))
				{
					btnSubmit.setText("Mark as still to do");
				}
				else
				{
					btnSubmit.setText("Mark as done");
				}
			}
			else
			{
				if (taskRow.getNotice_archived().equalsIgnoreCase("yes"))
				{
					btnSubmit.setVisibility(View.GONE);
				}
				else if (taskRow.getNotice_archived().equalsIgnoreCase("no") && taskRow.getTest_status().equalsIgnoreCase("complete"))
				{
					btnSubmit.setText("Mark as still to do");
				}
				else
				{
					btnSubmit.setText("Mark as done");
				}

			}
		}
	}
	/**
	 * Inner task that reads the outer taskRow and action, posts the status change, and updates the
	 * local row on success.
	 */
	class DoneUndoneAsyncTask extends AsyncTask<Object, Void, Void> 
	{
		ProgressDialog mDialog;
		ArrayList<PojoEvents> DiaryList = new ArrayList<PojoEvents>();
		/**
		 * Stays 0 when the request throws, which onPostExecute treats as a failure.
		 */
		int ResponceCode;
		String ResponcePhrasse;

		@Override
		protected void onPreExecute()
		{
			// The dialog is not cancelable, so the screen is blocked until onPostExecute dismisses
			// it.
			mDialog = new ProgressDialog(TaskDetail.this);
			mDialog.setMessage("Loading, please wait...");
			mDialog.setCancelable(false);
			mDialog.show();
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Object... params)
		{
			HttpClient httpclient = getNewHttpClient();

			HttpPost httppost = new HttpPost(ConstantCodes.BASE_URL + "/tasks");
			try
			{
				// Form fields sent: the application secret, the device id, the task id as
				// notice_id, and the chosen action.
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("ffauth_secret",ConstantCodes.APPLICATION_TOKEN_SECRET));
				nameValuePairs.add(new BasicNameValuePair("ffauth_device_id",ConstantCodes.DEVICE_ID));
				nameValuePairs.add(new BasicNameValuePair("notice_id", taskRow.getId()));
				nameValuePairs.add(new BasicNameValuePair("action", action));

				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				Log.i("url", httppost.getURI().toString());

				HttpResponse response = httpclient.execute(httppost);
				Log.i("Responce Code", ":" + response.getStatusLine().getStatusCode());

				ResponceCode = response.getStatusLine().getStatusCode();
				ResponcePhrasse = response.getStatusLine().getReasonPhrase();
			} catch (ClientProtocolException e)
			{
				e.printStackTrace();
			} catch (IOException e)
			{
				e.printStackTrace();
			}
			// A new client is built for each run, so its connection manager is shut down
			// afterwards whether or not the request succeeded.
			httpclient.getConnectionManager().shutdown();

			return null;
		}

		@SuppressLint("SimpleDateFormat")
		@Override
		protected void onPostExecute(Void result) 
		{
			mDialog.dismiss();
			// Only status 200 counts as success; any other code, including 0 after an exception,
			// shows the alert and keeps the screen open.
			if (ResponceCode == 200)
			{
				isDataChange=true;
				if(changeListner!=null && isDataChange)
				{
					// The listener is told right away because finish() below does not go through
					// onBackPressed.
					changeListner.onDataChange(isDataChange);
				}
				SQLiteDatabase db = SQLiteDatabase.openDatabase(MyApplication.DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);
				// The local row's test_status becomes "complete" for "done" and "waiting" for any
				// other action, so the list agrees with the server before the screen closes.
				if (action.equalsIgnoreCase("done"))
				{
					ContentValues args = new ContentValues();
					args.put("test_status", "complete");
					db.update("task", args, "id=?", new String[] { String.valueOf(taskRow.getId()) });
					db.close();
					finish();
				}
				else
				{
					ContentValues args = new ContentValues();
					args.put("test_status", "waiting");
					db.update("task", args, "id=?", new String[] { String.valueOf(taskRow.getId()) });
					db.close();
					finish();
				}
			}
			else
			{
				showAlert("Forbidden","Are the correct authentication parameters sent with the request?",false);
			}

		}
	}
}
