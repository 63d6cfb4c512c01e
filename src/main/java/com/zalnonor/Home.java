/*
 * Home is the main screen: three action-bar tabs (diary, tasks, bookmarks) kept in step with a
 * ViewPager. In onCreate it may first refresh local data from the server. It chooses
 * DataDownloaderService, TaskService or no download, based on network reachability, the stored
 * last-update time and the offline-changes flag. Each path ends in initialiseTabFragments, either
 * directly or from the task's onPostExecute, so the tabs are built once, after any download has
 * finished. setAction rebuilds the custom action-bar title on every tab change. The static
 * diarysubtitle and tasksubtitle keep the last subtitle of each tab, so switching back restores
 * it.
 */
package com.zalnonor;

import adapter.TabsAdapter;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.TextView;

import com.ixbedex.Utils;
import com.zalnonor.constantclass.ConstantCodes;
import com.zalnonor.database.DBHelper;
import com.zalnonor.myapplication.MyApplication;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import xmlParser.HandlerBookMarks;
import xmlParser.HandlerCalPersonal;
import xmlParser.HandlerTaskPersonal;

/*

 Displays Calendar(Diary), Task and Bookmark tabs
 
 */
public class Home extends BaseActivity implements ActionBar.TabListener {

	ViewPager viewPager;
	TabsAdapter tabsAdapter;
	/**
	 * Static so that other classes can reach the bar through getmActionBar; it is replaced on each
	 * onCreate.
	 */
	private static ActionBar mActionBar;
	private SharedPreferences MyPrefs;
	private SharedPreferences.Editor MyEditor;
	TextView txtTitle, txtSubTitle;
	private LayoutInflater layoutInflater;
	/**
	 * Shared by all instances and read in onTabSelected; setAction overwrites them, so a value set
	 * from another screen survives until the tab is shown again.
	 */
	public static String diarysubtitle = "Today";
	public static String tasksubtitle = "All Tasks";
	Bundle bundle;
	/**
	 * Screen size in pixels, read once in onCreate; setAction uses it to shrink the title text on
	 * screens of at most 480x854.
	 */
	int displayWidth;
	int displayHeight;

	public static ActionBar getmActionBar() {

		return mActionBar;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Display mDisplay = getWindowManager().getDefaultDisplay();
		displayWidth = mDisplay.getWidth();
		displayHeight = mDisplay.getHeight();

		setContentView(R.layout.home);

		MyPrefs = getSharedPreferences(getString(R.string.app_name),
				Context.MODE_PRIVATE);
		MyEditor = MyPrefs.edit();

		layoutInflater = LayoutInflater.from(this);

		mActionBar = getActionBar();

		Drawable d = getResources().getDrawable(R.drawable.bg_bottom_background);

		// set the background for the action bar
		mActionBar.setBackgroundDrawable(d);

		// Stored but never read elsewhere in this class.
		bundle = getIntent().getBundleExtra("extra_name");

		// Restores the dashboard URL that DataDownloaderService saves after a successful bookmarks
		// download; it stays empty until the first such run.
		ConstantCodes.BASE_DASHBOARD_URL = MyPrefs.getString(
				getString(R.string.dash_boeard_url), "");

		if (((MyApplication) getApplicationContext()).checkNetworkRechability()) {

			long lastUpdate = MyPrefs.getLong(
					getString(R.string.last_updated_time), 0);

			long currentTime = System.currentTimeMillis();

			// A stored time later than now (for example after the device clock was set back) skips
			// the full download. In that case only pending offline task changes are pulled. Worked
			// example: lastUpdate 0 gives excludeDiary false, so everything downloads; lastUpdate
			// one day ago gives 604800000 + lastUpdate > now, so the diary is skipped.
			if (currentTime >= lastUpdate) {

				// skip the diary download if it was updated within the last week
				new DataDownloaderService(lastUpdate > 0
						&& 604800000L + lastUpdate > currentTime)
						.execute();

			} else {

				boolean isOfflineDataChnages = MyPrefs
						.getBoolean(
								getString(R.string.isOfflineDataChnages),
								false);

				// Without pending offline changes, the tabs are built at once with no network
				// request.
				if (isOfflineDataChnages) {
					new TaskService().execute();
				} else {
					initialiseTabFragments();
				}
			}

		} else {
			initialiseTabFragments();
		}

		((MyApplication) getApplicationContext()).addActivity(this);

	}

	/*
	 * Setting Title and Subtitle for the actionbar
	 */
	@SuppressWarnings("deprecation")
	public void setAction(String title, String subtitle) {

		// The built-in title is blanked so only the custom view's title shows.
		mActionBar.setTitle("");

		View view = layoutInflater.inflate(R.layout.custom_action_bar, null);
		Drawable d = getResources().getDrawable(R.drawable.bg_bottom_background);

		TextView txtTitle = (TextView) view.findViewById(R.id.txtTitle);
		TextView txtSubTitle = (TextView) view.findViewById(R.id.txtSubTitle);

		// The diary subtitle goes through Utils.getDiaryDate before display and storage. So
		// diarysubtitle holds the converted text, and onTabSelected compares that text against
		// today's date.
		if (title.equalsIgnoreCase("Diary")) {

			subtitle = Utils.getDiaryDate(subtitle);

			diarysubtitle = subtitle;
		}

		if (title.equalsIgnoreCase("Tasks")) {

			tasksubtitle = subtitle;
		}

		if (displayWidth <= 480 && displayHeight <= 854) {

			txtTitle.setTextSize(15);
			txtSubTitle.setTextSize(12);

		}

		txtTitle.setText(title);

		// A null or empty subtitle hides the subtitle view, so the title sits alone, as on the
		// Bookmarks tab.
		if (subtitle != null && subtitle.length() > 0) {

			mActionBar.setSubtitle("");

			txtSubTitle.setText(subtitle);
			txtSubTitle.setVisibility(View.VISIBLE);

		} else {

			mActionBar.setSubtitle(null);

			txtSubTitle.setVisibility(View.GONE);
		}
		mActionBar.setBackgroundDrawable(d);
		// A fresh view is inflated on each call and replaces the previous custom view.
		mActionBar.setCustomView(view);
		mActionBar.setDisplayShowCustomEnabled(true);

	}

	public void setSubTitle(String subtitle) {

		mActionBar.setSubtitle(subtitle);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		SubMenu sub = menu.addSubMenu("Settings");

		sub.setIcon(getResources().getDrawable(
				R.drawable.oreoverflow_normal_holo_dark));

		// Item id 1 is the id onOptionsItemSelected checks to open SettingsActivity.
		sub.add(1, 1, 1, "Settings");

		sub.getItem().setShowAsAction(
				MenuItem.SHOW_AS_ACTION_IF_ROOM
						| MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean status = true;

		// The Up button is not handled here; returning false lets other handlers receive it.
		if (item.getItemId() == android.R.id.home) {

			status = false;
		}

		else if (item.getItemId() == 1) {

			Intent intent = new Intent(Home.this, SettingsActivity.class);

			this.startActivity(intent);

		}

		return status;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean status = false;

		if (keyCode == KeyEvent.KEYCODE_BACK) {

			// With exactly one fragment back-stack entry, Back closes the activity instead of
			// popping that last entry. Back always returns false, whichever branch runs.
			if (getFragmentManager().getBackStackEntryCount() == 1) {
				getActionBar().setDisplayHomeAsUpEnabled(false);
				finish();
			} else {

				onBackPressed();

			}

		} else {

			status = super.onKeyDown(keyCode, event);
		}

		return status;
	}

	/**
	 * Initialize tabs and add listeners
	 */

	public void initialiseTabFragments() {

		// The pager must be set up before tabs are added. Adding the first tab selects it, and
		// onTabSelected calls viewPager.setCurrentItem.
		viewPager = (ViewPager) findViewById(R.id.pager);
		tabsAdapter = new TabsAdapter(getFragmentManager());
		viewPager.setAdapter(tabsAdapter);
		mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		// The icon order fixes the tab order, and it must match the page positions that
		// onTabSelected switches on (0 diary, 1 tasks, 2 bookmarks).
		Drawable[] icons = new Drawable[3];
		icons[0] = getResources().getDrawable(R.drawable.calendar_hover);
		icons[1] = getResources().getDrawable(R.drawable.tick);
		icons[2] = getResources().getDrawable(R.drawable.bookmarks);

		for (int i = 0; i < icons.length; i++) {
			ActionBar.Tab tab = mActionBar.newTab();
			tab.setIcon(icons[i]);
			tab.setTabListener(this);
			mActionBar.addTab(tab);
		}

		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int pos) {
				// Swiping the pager selects the matching tab, which calls onTabSelected and
				// refreshes the title and icons.
				mActionBar.setSelectedNavigationItem(pos);
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	}

	/**
	 * Display the Selected Tab
	 * */

	@SuppressWarnings("deprecation")
	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		int position = tab.getPosition();
		viewPager.setCurrentItem(position);

		/* Change icon on selected tab */

		switch (position) {

		case 0:
			// Builds today's date as dd/MM/yyyy. When the stored diary subtitle equals it, the
			// title shows "Today" instead of the date.
			SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
			Date d = Calendar.getInstance().getTime();
			String sdate = formatter.format(d).trim();

			if (sdate.equalsIgnoreCase(diarysubtitle)) {

				setAction("Diary", "Today");

			} else {

				setAction("Diary", diarysubtitle);

			}

			// Only the selected tab gets its hover icon; the other two are reset to normal.
			changeIcon(getResources().getDrawable(R.drawable.calendar_hover), 0);
			changeIcon(getResources().getDrawable(R.drawable.tick), 1);
			changeIcon(getResources().getDrawable(R.drawable.bookmarks), 2);

			break;

		case 1:
			setAction("Tasks", tasksubtitle);
			changeIcon(getResources().getDrawable(R.drawable.calendar), 0);
			changeIcon(getResources().getDrawable(R.drawable.tick_hover), 1);
			changeIcon(getResources().getDrawable(R.drawable.bookmarks), 2);
			break;

		case 2:
			setAction("Bookmarks", "");
			changeIcon(getResources().getDrawable(R.drawable.calendar), 0);
			changeIcon(getResources().getDrawable(R.drawable.tick), 1);
			changeIcon(getResources().getDrawable(R.drawable.bookmarks_hover),
					2);
			break;
		}
	}

	/**
	 * Change tab icons
	 * */

	private void changeIcon(Drawable d, int i) {

		// Guards against tabs not yet added. For example, when the first tab is added and
		// selected, only tab 0 exists, so the updates for 1 and 2 are skipped.
		if (mActionBar.getTabCount() > i) {
			mActionBar.getTabAt(i).setIcon(d);
		}

	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {

	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {

	}

	/*
	 * Download the data from server
	 */

	class DataDownloaderService extends AsyncTask<Object, Void, Void> {

		HandlerCalPersonal myXMLHandler1;
		HandlerTaskPersonal myXMLHandler2;
		HandlerBookMarks myXMLHandler3;
		ProgressDialog mDialog;
		String url;
		DBHelper dbHelper;
		SQLiteDatabase db;
		/**
		 * True when the diary was refreshed within the last week; doInBackground then skips the
		 * diary request.
		 */
		boolean excludeDiary;

		public DataDownloaderService(boolean excludeDiary) {
			this.excludeDiary = excludeDiary;
		}

		@Override
		protected void onPreExecute() {

			mDialog = new ProgressDialog(Home.this);
			mDialog.setMessage("Loading, please wait...");
			mDialog.setCancelable(false);
			mDialog.show();

			dbHelper = new DBHelper(Home.this);
			// The database is opened on the UI thread before the background work starts and is
			// closed in onPostExecute.
			db = SQLiteDatabase.openDatabase(getDatabasePath(DBHelper.DB_NAME)
					.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE);

			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Object... params) {

			myXMLHandler1 = new HandlerCalPersonal();

			// All three downloads share one try block. A failure in one step skips every later
			// step, for example no bookmarks or tasks after a diary error. onPostExecute still
			// runs and builds the tabs.
			try {

				/**
				 * Calendar(Diary) Service
				 */
				if (!excludeDiary) {
					url = ConstantCodes.BASE_URL
							+ "/cal/personal.xml?ffauth_device_id="
							+ ConstantCodes.DEVICE_ID + "&ffauth_secret="
							+ ConstantCodes.APPLICATION_TOKEN_SECRET;

					URL urlCalPersonnel = new URL(url);

					SAXParserFactory spf = SAXParserFactory.newInstance();
					SAXParser sp = spf.newSAXParser();
					XMLReader xr = sp.getXMLReader();
					// Each reader turns off external general and parameter entities before parsing
					// the server response.
					xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
					xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

					xr.setContentHandler(myXMLHandler1);
					xr.parse(new InputSource(urlCalPersonnel.openStream()));

					dbHelper.InsertDiary(db, myXMLHandler1.getPersonlist());
				}

				/**
				 * Bookmarks Service
				 */

				url = ConstantCodes.BASE_URL
						+ "/bookmarks?view=xml&ffauth_device_id="
						+ ConstantCodes.DEVICE_ID + "&ffauth_secret="
						+ ConstantCodes.APPLICATION_TOKEN_SECRET;

				myXMLHandler3 = new HandlerBookMarks();

				URL urlBookMarks = new URL(url);

				SAXParserFactory spf11 = SAXParserFactory.newInstance();
				SAXParser sp2 = spf11.newSAXParser();
				XMLReader xr2 = sp2.getXMLReader();
				xr2.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr2.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

				xr2.setContentHandler(myXMLHandler3);
				xr2.parse(new InputSource(urlBookMarks.openStream()));

				dbHelper.InsertBookMarks(db, myXMLHandler3.getBokmarksList());

				/**
				 * Saving dashboard Url in SharedPreferences
				 * */

				MyEditor.putString(getString(R.string.dash_boeard_url),
						ConstantCodes.BASE_DASHBOARD_URL);
				MyEditor.commit();

				/**
				 * Task Service
				 */
				url = ConstantCodes.BASE_URL
						+ "/tasks/personal.xml?ffauth_device_id="
						+ ConstantCodes.DEVICE_ID + "&ffauth_secret="
						+ ConstantCodes.APPLICATION_TOKEN_SECRET;

				myXMLHandler2 = new HandlerTaskPersonal();

				URL urlTaskPersonnel = new URL(url);

				SAXParserFactory spf1 = SAXParserFactory.newInstance();
				SAXParser sp1 = spf1.newSAXParser();
				XMLReader xr1 = sp1.getXMLReader();
				xr1.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr1.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

				xr1.setContentHandler(myXMLHandler2);
				xr1.parse(new InputSource(urlTaskPersonnel.openStream()));

				dbHelper.InsertTask(db, myXMLHandler2.getPersonlist());

			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@SuppressLint("SimpleDateFormat")
		protected void onPostExecute(Void result) {

			// The last-update time is stored whenever the diary handler's list is non-null, and
			// that time then decides whether the next launch skips the diary.
			if (myXMLHandler1.getPersonlist() != null) {

				long currentTime = System.currentTimeMillis();

				MyEditor.putLong(getString(R.string.last_updated_time),
						currentTime);
				MyEditor.commit();
			}

			// The tabs are built only after the download ends, so the fragments read the refreshed
			// database.
			initialiseTabFragments();

			myXMLHandler2 = null;
			myXMLHandler1 = null;

			try {

				if (db != null) {
					db.close();
					db = null;
				}

				if (dbHelper != null) {
					dbHelper.close();
					dbHelper = null;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				// Dismiss is guarded because the dialog may no longer be attached, for example if
				// the activity has gone.
				mDialog.dismiss();

			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	};

	/*
	 * Fetching latest tasks from server. This will be invoked when user saved
	 * any new/Edited/completed task in offline mode.
	 */

	class TaskService extends AsyncTask<Object, Void, Void> {

		HandlerTaskPersonal myXMLHandler2;
		ProgressDialog mDialog;
		String url;
		DBHelper dbHelper;
		SQLiteDatabase db;

		public TaskService() {

		}

		@Override
		protected void onPreExecute() {

			mDialog = new ProgressDialog(Home.this);
			mDialog.setMessage("Loading, please wait...");
			mDialog.setCancelable(false);
			mDialog.show();

			dbHelper = new DBHelper(Home.this);
			db = SQLiteDatabase.openDatabase(getDatabasePath(DBHelper.DB_NAME)
					.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE);

			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Object... params) {

			try {

				// Getting all tasks from server

				url = ConstantCodes.BASE_URL
						+ "/tasks/personal.xml?ffauth_device_id="
						+ ConstantCodes.DEVICE_ID + "&ffauth_secret="
						+ ConstantCodes.APPLICATION_TOKEN_SECRET;

				myXMLHandler2 = new HandlerTaskPersonal();

				URL urlTaskPersonnel = new URL(url);

				SAXParserFactory spf1 = SAXParserFactory.newInstance();
				SAXParser sp1 = spf1.newSAXParser();
				XMLReader xr1 = sp1.getXMLReader();
				xr1.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr1.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

				xr1.setContentHandler(myXMLHandler2);
				xr1.parse(new InputSource(urlTaskPersonnel.openStream()));

				// Replaces local task data with the server's list, pulling in changes made while
				// offline.
				dbHelper.InsertTask(db, myXMLHandler2.getPersonlist());

			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@SuppressLint("SimpleDateFormat")
		protected void onPostExecute(Void result) {

			// The offline-changes flag is cleared only when at least one task came back. On an
			// empty or failed response it stays set, so onCreate runs TaskService again the next
			// time it takes that branch.
			if (myXMLHandler2.getPersonlist() != null
					&& myXMLHandler2.getPersonlist().size() > 0) {

				MyEditor.putBoolean(getString(R.string.isOfflineDataChnages),
						false);
				MyEditor.commit();
			}

			initialiseTabFragments();

			try {

				if (db != null) {
					db.close();
					db = null;
				}

				if (dbHelper != null) {
					dbHelper.close();
					dbHelper = null;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				mDialog.dismiss();

			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	};
}
