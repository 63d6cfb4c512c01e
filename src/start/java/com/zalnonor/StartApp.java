/*
 * The start: runs the app as a phone would, with Robolectric as the phone and the school site
 * stand-in (stubs/site) as the network. Android's part comes first (MyApplication, then the
 * manifest's launcher activity); the screen's texts are printed and a screenshot is written to
 * target/start-*.png. Given -Dstart.code (and -Dstart.user, -Dstart.password), it goes on as a
 * user would: the school code, the push registration, the sign-in and Home's tabs. It asserts
 * nothing and is no test; the README says how to run it.
 */
package com.zalnonor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import schoolsite.Browser;
import schoolsite.SchoolSite;

@RunWith(phone.PhoneRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp")
public class StartApp {

	private int shot;

	@Test
	public void start() throws Exception {
		SchoolSite.start();
		// A phone runs AsyncTasks on a worker thread; here each runs at once and hands its
		// result to the main looper, which show() lets run.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Application app = RuntimeEnvironment.getApplication();
		// A phone has a device id; Robolectric's telephony gives none until told.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("358240051111110");
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity screen = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
				.setup().get();
		show(screen);

		String code = System.getProperty("start.code");
		if (code == null) {
			return;
		}
		((EditText) screen.findViewById(R.id.edtSchoolCode)).setText(code);
		screen.findViewById(R.id.btnGettingStarted).performClick();
		// The push service's answer reaches the app's GCMIntentService as on a phone.
		Intent registration = shadowOf(app).getNextStartedService();
		if (registration != null) {
			Robolectric.buildIntentService(GCMIntentService.class, registration).create().handleIntent();
		}
		show(screen);
		Activity login = next(screen);
		if (login == null) {
			return;
		}
		show(login);
		WebView webView = findWebView(login.getWindow().getDecorView());
		String page = shadowOf(webView).getLastLoadedUrl();
		System.out.println("Web view loads " + page);
		String next = Browser.signIn(page, System.getProperty("start.user", ""), System.getProperty("start.password", ""));
		System.out.println("The site answers " + (next == null ? "with the login page again" : "by sending the browser to " + next));
		if (next == null) {
			return;
		}
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, next);
		Activity home = next(login);
		show(home);
		for (int tab = 1; tab < 3; tab++) {
			home.getActionBar().setSelectedNavigationItem(tab);
			show(home);
		}
	}

	private Activity next(Activity from) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null) {
			return null;
		}
		System.out.println("Opens " + intent.getComponent().getShortClassName());
		return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName(), true, getClass().getClassLoader())
				.asSubclass(Activity.class), intent).setup().get();
	}

	private static WebView findWebView(View view) {
		if (view instanceof WebView) {
			return (WebView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				WebView found = findWebView(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Lets the main looper run, then prints the screen's texts and writes its screenshot. */
	private void show(Activity activity) throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		View decor = activity.getWindow().getDecorView();
		System.out.println("== " + activity.getClass().getSimpleName() + " ==");
		printTexts(decor);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("-- dialog --");
			printTexts(dialog.getWindow().getDecorView());
		}
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		// A second of the phone's time, drawn frame by frame, lets scrolling and pictures settle.
		for (int frame = 0; frame < 60; frame++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			decor.draw(new Canvas(bitmap));
		}
		String file = "target/start-" + (++shot) + "-" + activity.getClass().getSimpleName() + ".png";
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file);
	}

	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
