/*
 * Sets up the local database and shared preferences, records the device id, and then does one of
 * two things. If a stored application token secret exists, it goes straight to Home; otherwise it
 * shows the school-code form. Tapping the button hides the keyboard, rejects empty input and, when
 * the network is reachable, runs push registration. Once a registration id is known, either
 * already registered or reported by mHandleMessageReceiver, VarifySchoolCodeAsynctask downloads
 * and parses XML for the code. On success it stores a base URL and opens LoginWebViewActivity.
 * Without network, a dialog offers wireless settings and, if local task or diary rows exist,
 * continues to Home. Session values are shared through static ConstantCodes fields and the
 * preferences file named after the app.
 */
package com.zalnonor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;
import com.zalnonor.constantclass.ConstantCodes;
import com.zalnonor.database.DBHelper;
import com.zalnonor.myapplication.MyApplication;

import java.io.StringReader;
import java.net.URL;
import java.util.Date;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import xmlParser.HandlerLogin;

/**
 * The two form widgets are set only by initVariables, so they stay null when onCreate leaves for
 * Home.
 */
public class SchoolCodeActivity extends Activity implements View.OnClickListener {
	private Typeface typeFaceRegular;
	private EditText edtSchoolCode;
	private Button btnGetStarted;
	private HandlerLogin.SitesList sitesList;
	private SharedPreferences MyPrefs;
	private SharedPreferences.Editor MyEditor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		/** Copy database file on device. */
		DBHelper dbHelper = new DBHelper(getApplicationContext());
		// Runs on every launch, before networkStatusAlert may open the database file by path.
		dbHelper.createDatabaseFile();

		/** Get shared preference instance. */
		MyPrefs = getSharedPreferences(getString(R.string.app_name),
				MODE_PRIVATE);
		// One editor serves the whole activity; onCreate, register and the verification task all
		// write and commit through it.
		MyEditor = MyPrefs.edit();

		TextView txtWelcome = (TextView) findViewById(R.id.txtWelcome);
		Typeface typeFaceLight = Typeface.createFromAsset(getAssets(),
				"roboto_light.ttf");
		txtWelcome.setTypeface(typeFaceLight);

		TextView txtWelcomeCaption = (TextView) findViewById(R.id.txtWelcomeCaption);
		typeFaceRegular = Typeface.createFromAsset(getAssets(),
				"roboto_regular.ttf");
		txtWelcomeCaption.setTypeface(typeFaceRegular);

		TextView welcomeCaption1 = (TextView) findViewById(R.id.txtWelcomeCaption1);
		welcomeCaption1.setTypeface(typeFaceRegular);

		TextView SchoolCode = (TextView) findViewById(R.id.txtschholcode);
		SchoolCode.setTypeface(typeFaceRegular);

		TelephonyManager tm = (TelephonyManager) getBaseContext()
				.getSystemService(Context.TELEPHONY_SERVICE);
		// Concatenating with "" turns a null device id, or one the platform refuses, into the text
		// "null".
		ConstantCodes.DEVICE_ID = MyApplication.getDeviceId(tm) + "";

		// The id is committed and then read back below, so ConstantCodes.DEVICE_ID ends up as the
		// stored string.
		MyEditor.putString(getResources().getString(R.string.device_id),
				ConstantCodes.DEVICE_ID);
		MyEditor.commit();

		// Restores values from an earlier session; each one is null when it was never stored, as
		// after a logout clears the preferences.
		ConstantCodes.BASE_URL = MyPrefs.getString(
				getResources().getString(R.string.baseurl), null);
		ConstantCodes.APPLICATION_TOKEN_SECRET = MyPrefs
				.getString(getResources().getString(
						R.string.app_token_secret), null);

		ConstantCodes.DEVICE_ID = MyPrefs.getString(
				getResources().getString(R.string.device_id), null);

		ConstantCodes.PUSH_REGISTRATION_ID = MyPrefs
				.getString(getResources().getString(
						R.string.registration_id), null);

		// A stored token secret counts as being logged in. finish() takes this screen off the back
		// stack.
		if (ConstantCodes.APPLICATION_TOKEN_SECRET != null) {
			Intent intent = new Intent(SchoolCodeActivity.this, Home.class);
			startActivity(intent);
			finish();
		} else {
			initVariables();
			initListener();

		}

		// Runs in both branches, so the Home subtitles and diary date are reset to today even when
		// going straight to Home.
		Home.diarysubtitle = "Today";
		Home.tasksubtitle = "All Tasks";
		DiaryActivity.taskDate = new Date(System.currentTimeMillis());

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Static flag that other activities also set; it reads true while this screen is in the
		// foreground and onPause clears it.
		BaseActivity.isApplicationVisible = true;

	}

	@Override
	protected void onPause() {
		super.onPause();
		BaseActivity.isApplicationVisible = false;
	}

	@Override
	protected void onDestroy() {
		try {
			// The receiver field is final and set at construction, so it is never null here. If
			// register() never ran, unregisterReceiver throws, the catch absorbs it, and
			// GCMRegistrar.onDestroy is not reached.
			if (mHandleMessageReceiver != null) {
				unregisterReceiver(mHandleMessageReceiver);
				GCMRegistrar.onDestroy(this);

			}
		} catch (Exception e) {

			e.printStackTrace();
		}

		super.onDestroy();
	}

	/**
	 * Called only when no token secret was found; onClick depends on both views being set.
	 */
	public void initVariables() {
		edtSchoolCode = (EditText) findViewById(R.id.edtSchoolCode);
		edtSchoolCode.setTypeface(typeFaceRegular);
		btnGetStarted = (Button) findViewById(R.id.btnGettingStarted);
		btnGetStarted.setTypeface(typeFaceRegular);

	}

	public void initListener() {
		btnGetStarted.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnGettingStarted:
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(edtSchoolCode.getWindowToken(), 0);
			// Only a truly empty field is rejected; text made of spaces passes on to registration.
			if (edtSchoolCode.getText().toString().equalsIgnoreCase("")) {
				statusAlert("Enter school code");
				edtSchoolCode.setText("");
				break;
			}
			// Without a reachable network no registration or download is attempted.
			if (((MyApplication) getApplicationContext())
					.checkNetworkRechability()) {

				register();
			} else {
				networkStatusAlert();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Opens the database at MyApplication.DB_PATH and counts Task and Diary rows. If either table
	 * has rows, the dialog gets a Continue button that opens Home. For example, 0 tasks and 3
	 * diary rows add the button through the second check. Cursors and the database are closed
	 * before the dialog is shown, since the button handlers only start an activity.
	 */
	public void networkStatusAlert() {

		DBHelper dbHelper;
		SQLiteDatabase db;
		dbHelper = new DBHelper(this);
		db = SQLiteDatabase.openDatabase(MyApplication.DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Alert");

		builder.setMessage(R.string.networkalert);
		builder.setPositiveButton("Settings",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);

					}
				});
		boolean addedButon = false;
		Cursor cursorTask = dbHelper.getTask(db);
		Cursor cursordairy = dbHelper.getDairy(db);

		if (cursorTask != null) {
			int count = cursorTask.getCount();
			if (count > 0) {
				addedButon = true;
				builder.setNegativeButton("Continue",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Home is started without finishing this activity, so back returns
								// to the form.
								dialog.dismiss();
								Intent i = new Intent(SchoolCodeActivity.this,
										Home.class);
								startActivity(i);

							}
						});

			}
		}

		// addedButon stops the Continue button being set a second time when tasks already added
		// it.
		if (cursordairy != null && !addedButon) {
			int count = cursordairy.getCount();
			if (count > 0) {
				builder.setNegativeButton("Continue",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								Intent i = new Intent(SchoolCodeActivity.this,
										Home.class);
								startActivity(i);

							}
						});

			}
		}

		if (cursorTask != null)
			cursorTask.close();
		if (cursordairy != null)
			cursordairy.close();
		db.close();
		dbHelper.close();
		builder.create().show();
	}

	/**
	 * Single-button dialog used for the empty-code, network and invalid-code messages.
	 */
	public void statusAlert(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Alert");
		builder.setMessage(msg);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// One Settings submenu holding one item (group 1, id 1, order 1), always shown in the
		// action bar with its text.
		SubMenu subMenu = menu.addSubMenu("Settings");
		subMenu.setIcon(R.drawable.calendar);
		subMenu.add(1, 1, 1, "Settings");
		subMenu.getItem().setShowAsAction(
				MenuItem.SHOW_AS_ACTION_ALWAYS
						| MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		return true;
	}

	/**
	 * Runs the school lookup off the main thread. doInBackground fills myXMLHandler and may set
	 * failed; onPostExecute reads both on the UI thread.
	 */
	class VarifySchoolCodeAsynctask extends AsyncTask<Object, Void, Void> {
		ProgressDialog mDialog;
		HandlerLogin myXMLHandler;
		boolean failed;

		@Override
		protected void onPreExecute() {
			mDialog = new ProgressDialog(SchoolCodeActivity.this);
			mDialog.setMessage("Loading, please wait...");
			mDialog.show();
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Object... params) {

			// The entered code is appended to the request path exactly as typed, read from the
			// field at the time the task runs.
			String url = "https://appgateway.example/appgateway/school/" + edtSchoolCode.getText();
			myXMLHandler = new HandlerLogin();
			try {
				URL url1 = new URL(url);
				SAXParserFactory spf = SAXParserFactory.newInstance();
				SAXParser sp = spf.newSAXParser();
				XMLReader xr = sp.getXMLReader();
				// Ignore external entities in the downloaded XML.
				xr.setEntityResolver(new EntityResolver() {
					@Override
					public InputSource resolveEntity(String publicId, String systemId) {
						return new InputSource(new StringReader(""));
					}
				});
				xr.setContentHandler(myXMLHandler);
				// The parse drives HandlerLogin's callbacks, which build the list read later by
				// getlist. Any exception, whether network or malformed XML, sets failed.
				xr.parse(new InputSource(url1.openStream()));
			} catch (Exception e) {
				System.out.println(e);
				failed = true;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The handler always exists here, so getlist is called even after a failure; only a
			// non-failed result is examined.
			mDialog.dismiss();
			sitesList = myXMLHandler.getlist();
			Intent intent = new Intent(SchoolCodeActivity.this,
					LoginWebViewActivity.class);
			// The code is accepted only when both exist and enable equal "true", ignoring case. A
			// failed download or parse keeps the code and says so; any other answer takes the
			// invalid-code branch and clears the field.
			if (failed) {
				statusAlert(getString(R.string.networkalert));
			} else if (sitesList != null
					&& sitesList.exist.equalsIgnoreCase("true")
					&& sitesList.enable.equalsIgnoreCase("true")) {

				if (sitesList.port != null
						&& !sitesList.port.equalsIgnoreCase("")) {
					/** Store base url. */
					MyEditor.putString(
							getResources().getString(R.string.baseurl),
							"https://" + sitesList.address + ":"
									+ sitesList.port);
					ConstantCodes.BASE_URL = "https://" + sitesList.address
							+ ":" + sitesList.port;
					intent.putExtra("SchoolCode", "https://"
							+ sitesList.address + ":" + sitesList.port
							+ "/login/api/loginui");
				} else {
					// With a null or empty port, no colon is added and the login path follows the
					// address directly.
					MyEditor.putString(
							getResources().getString(R.string.baseurl),
							"https://" + sitesList.address);
					ConstantCodes.BASE_URL = "https://" + sitesList.address;
					intent.putExtra("SchoolCode", ConstantCodes.BASE_URL
							+ "/login/api/loginui");
				}

				// The base URL is committed before leaving, so the next launch and later screens
				// can read it from preferences.
				MyEditor.commit();
				startActivity(intent);
				finish();
			} else {
				statusAlert("Invalid school code ");
				edtSchoolCode.setText("");
			}
		}
	}

	/**
	 * Verification starts at once only when a registration id is stored and GCM reports the device
	 * as registered on the server. In the two branches that call GCMRegistrar.register, it waits
	 * for mHandleMessageReceiver instead. GCM registration completes asynchronously, so the id
	 * stored right after register() may still be empty.
	 */
	private void register() {
		checkNotNull("YOUR_GCM_SENDER_ID", "SENDER_ID");

		// Register custom Broadcast receiver to show messages on activity
		registerReceiver(mHandleMessageReceiver, new IntentFilter(
				"com.google.android.gcm.demo.app.DISPLAY_MESSAGE"));

		// Get GCM registration id
		if (MyPrefs.getString(getResources().getString(R.string.registration_id), "")
				.equals("")) {
			GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
			Log.e("registration id", GCMRegistrar.getRegistrationId(this));
			MyEditor.putString(
					getResources().getString(R.string.registration_id),
					GCMRegistrar.getRegistrationId(this));
			MyEditor.commit();
		} else if (GCMRegistrar.isRegisteredOnServer(this)) {
			Log.e("registration id in else",
					GCMRegistrar.getRegistrationId(this));
			ConstantCodes.PUSH_REGISTRATION_ID = GCMRegistrar
					.getRegistrationId(this);
			try {
				// Any exception here is printed and ignored; verification still starts.
				GCMRegistrar.setRegisteredOnServer(this, true);
			} catch (Exception e) {
				e.printStackTrace();
			}
			new VarifySchoolCodeAsynctask().execute();
		} else {
			GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
			Log.e("registration id", GCMRegistrar.getRegistrationId(this));
		}
	}

	/**
	 * Just a small helper that throws an exception if the object is null
	 * (useful for cases like
	 * "we need to make sure the config variables were set properly")
	 */
	private void checkNotNull(Object reference, String name) {
		if (reference == null) {
			throw new NullPointerException(getString(R.string.error_config,
					name));
		}
	}

	/**
	 * Expects a "message" string extra. When it matches, after trimming, either the GCM-registered
	 * or the server-registered string resource, it saves the current registration id and starts
	 * one verification task. Each matching broadcast starts another task.
	 */
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.e("enter in on recive", "true");

			String newMessage = intent.getExtras()
					.getString("message");
			Log.e("newMessage", newMessage);
			if (newMessage.trim().equals(getString(R.string.gcm_registered))
					|| newMessage.trim().equals(
							getString(R.string.server_registered))) {
				ConstantCodes.PUSH_REGISTRATION_ID = GCMRegistrar
						.getRegistrationId(SchoolCodeActivity.this);
				Log.e("registration id", GCMRegistrar.getRegistrationId(SchoolCodeActivity.this));
				new VarifySchoolCodeAsynctask().execute();
			}
		}

	};

	@Override
	public boolean hasWindowFocus() {
		return super.hasWindowFocus();
	}

}
