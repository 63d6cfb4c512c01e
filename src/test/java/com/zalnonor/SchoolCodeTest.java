/*
 * Covers the first screen: the database copy at start, the school-code entry and its checks, the
 * push registration, and the web sign-in that leads to Home. enterCode types a code, taps Get
 * Started and idles. A code that passes the local checks makes the app start a registration
 * service, which deliverRegistration hands to GCMIntentService so that the school lookup runs. The
 * sign-in test then loads the login page, submits credentials through Browser, and gives the
 * resulting address to the WebView client, which stores the token secret and opens Home.
 */
package com.zalnonor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.zalnonor.database.DBHelper;
import com.zalnonor.myapplication.MyApplication;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTelephonyManager;

import schoolsite.Browser;

/** The start, the school code and the sign-in. */
public class SchoolCodeTest extends AppTestBase {

	private SchoolCodeActivity enterCode(String code) {
		SchoolCodeActivity activity = Robolectric.buildActivity(SchoolCodeActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.edtSchoolCode)).setText(code);
		activity.findViewById(R.id.btnGettingStarted).performClick();
		idle();
		return activity;
	}

	/** The push service's answer to the registration, handed to the app's service. */
	private void deliverRegistration() {
		// Only a code that passes the local checks starts a registration; the empty-code test
		// shows that no service is started otherwise.
		Intent registration = shadowOf(app).getNextStartedService();
		assertNotNull("no registration was asked for", registration);
		Robolectric.buildIntentService(GCMIntentService.class, registration).create().handleIntent();
		idle();
	}

	@Test
	public void startCopiesTheDatabaseAndShowsTheWelcomeScreen() {
		// The app's start has already copied the database to DB_PATH before any activity runs, and
		// the copy holds no tasks.
		assertTrue(new File(MyApplication.DB_PATH).exists());
		assertEquals(0, count("Task"));
		SchoolCodeActivity activity = Robolectric.buildActivity(SchoolCodeActivity.class).setup().get();
		assertNotNull(((TextView) activity.findViewById(R.id.txtWelcome)).getTypeface());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.edtSchoolCode).getVisibility());
		assertEquals("Get Started", ((TextView) activity.findViewById(R.id.btnGettingStarted)).getText().toString());
		// The device id is stored in the preferences at start.
		assertEquals(DEVICE_ID, prefs.getString(app.getString(R.string.device_id), null));
	}

	@Test
	public void startWithoutThePhonePermissionAndAfterAFailedCopy() {
		ShadowTelephonyManager phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
		// With READ_PHONE_STATE denied, onCreate is run again to show that start still reaches the
		// code field; finally grants it back for the other tests.
		phone.setReadPhoneStatePermission(false);
		try {
			app.onCreate();
			SchoolCodeActivity activity = Robolectric.buildActivity(SchoolCodeActivity.class).setup().get();
			assertEquals(View.VISIBLE, activity.findViewById(R.id.edtSchoolCode).getVisibility());
		} finally {
			phone.setReadPhoneStatePermission(true);
		}

		// A copy that fails (here the asset can't be opened) leaves no file, so the next start copies again.
		String name = DBHelper.DB_NAME;
		// DB_NAME is static and shared, so it is swapped to a name with no matching asset and
		// restored in finally.
		DBHelper.DB_NAME = "absent.sqlite";
		try {
			new DBHelper(app).createDatabaseFile();
			assertFalse(app.getDatabasePath("absent.sqlite").exists());
		} finally {
			DBHelper.DB_NAME = name;
		}
	}

	@Test
	public void emptyCodeIsRefused() {
		enterCode("");
		assertEquals("Enter school code", alertMessage());
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void withoutNetworkTheAlertOffersContinueOnlyWithLocalData() {
		// Offline, with no diary rows stored, the alert hides Continue because there is nothing
		// local to show.
		offline();
		enterCode("greenfield");
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.networkalert), alertMessage());
		assertEquals(View.GONE, alert.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());

		// A single stored diary row is enough for Continue to appear.
		db.execSQL("INSERT INTO Diary (subject, date) VALUES ('Maths', '17/12/2026')");
		enterCode("greenfield");
		alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(View.VISIBLE, alert.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
		assertEquals("Continue", alert.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
	}

	@Test
	public void unknownCodeIsInvalid() {
		SchoolCodeActivity activity = enterCode("nowhere");
		deliverRegistration();
		// The exact alert text, trailing space included.
		assertEquals("Invalid school code ", alertMessage());
		// An unknown code clears the field and starts no activity.
		assertEquals("", ((EditText) activity.findViewById(R.id.edtSchoolCode)).getText().toString());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void knownCodeRegistersAndSignsIn() throws Exception {
		SchoolCodeActivity activity = enterCode("greenfield");
		deliverRegistration();
		// A known code stores the base address of its school.
		assertEquals(BASE_URL, prefs.getString(app.getString(R.string.baseurl), null));
		LoginWebViewActivity login = opened(activity, LoginWebViewActivity.class);
		assertTrue(activity.isFinishing());

		WebView webView = (WebView) ((android.view.ViewGroup) login.findViewById(android.R.id.content)).getChildAt(0);
		String page = shadowOf(webView).getLastLoadedUrl();
		// The login page carries the device id and the push registration id, and it ends with the
		// app id.
		assertTrue(page, page.startsWith(BASE_URL + "/login/api/loginui?ffauth_device_id=" + DEVICE_ID + "&push_registration_id="));
		assertTrue(page.endsWith("&app_id=android_tasks"));
		// Browser.signIn returns null when the login is refused.
		assertNull("a wrong password stays on the login page", Browser.signIn(page, "pupil", "wrong"));

		String next = Browser.signIn(page, "pupil", "planner");
		// The client takes over the address after sign-in: it returns true, stores a 40-character
		// secret and sets isUserLoggedOut to 1, where the default 2 would show that nothing was
		// stored.
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, next));
		String secret = prefs.getString(app.getString(R.string.app_token_secret), null);
		assertEquals(40, secret.length());
		assertEquals(1, prefs.getInt(app.getString(R.string.isUserLoggedOut), 2));
		opened(login, Home.class);

		// Once signed in, a fresh start skips the code screen and goes straight to Home.
		SchoolCodeActivity again = Robolectric.buildActivity(SchoolCodeActivity.class).setup().get();
		assertEquals(Home.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
		assertTrue(again.isFinishing());
		assertFalse(secret.isEmpty());
	}
}
