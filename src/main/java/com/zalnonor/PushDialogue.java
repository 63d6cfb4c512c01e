/*
 * PushDialogue is a full-screen dialog shown for a push notification. On creation it reloads the
 * server URL, token secret, registration id and device id from shared preferences into
 * ConstantCodes, so that URLs built later use stored values. It then displays MyApplication.msg.
 * The View button uses MyApplication.type to open either a browser session URL or TaskDetail with
 * the task passed in the intent. OK just closes the dialog.
 */
package com.zalnonor;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.zalnonor.constantclass.ConstantCodes;
import com.zalnonor.myapplication.MyApplication;

import pojo.PojoTaskRow;

/*
 * Called when user click on push notification. Based on type of push notification 
 * user is taken to the appropriate screen.
 * 
 */

public class PushDialogue extends BaseActivity implements OnClickListener {

	private Button btnOk, btnView;
	private TextView txtTitle, TxtMessage;
	private PojoTaskRow taskRow;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestWindowFeature must come before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.pushdialogue);

		try {

			// A missing or unreadable "TaskRow" extra leaves taskRow null. The task types then
			// just close the dialog.
			taskRow = (PojoTaskRow) getIntent().getSerializableExtra("TaskRow");

		} catch (Exception e) {

			e.printStackTrace();
		}

		SharedPreferences MyPrefs = getSharedPreferences(
				getString(R.string.app_name), Context.MODE_PRIVATE);

		ConstantCodes.BASE_URL = MyPrefs.getString(
				getString(R.string.baseurl), "");
		ConstantCodes.APPLICATION_TOKEN_SECRET = MyPrefs.getString(
				getString(R.string.app_token_secret), "");
		ConstantCodes.PUSH_REGISTRATION_ID = MyPrefs.getString(
				getString(R.string.registration_id), "");
		ConstantCodes.DEVICE_ID = MyPrefs
				.getString(getString(R.string.device_id), "");

		// An empty device id falls back to the telephony id. String concatenation turns a null id,
		// or one the platform refuses, into the text "null".
		if (ConstantCodes.DEVICE_ID == null
				|| ConstantCodes.DEVICE_ID.trim().length() == 0) {

			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			ConstantCodes.DEVICE_ID = ""
					+ MyApplication.getDeviceId(tm);
		}

		iniiComponents();
		addListner();

		txtTitle.setText("Notification");

		TxtMessage.setText(MyApplication.msg);

	}

	private void addListner() {

		btnOk.setOnClickListener(this);
		btnView.setOnClickListener(this);

	}

	private void iniiComponents() {

		btnOk = (Button) findViewById(R.id.btnok);
		btnView = (Button) findViewById(R.id.btnView);
		// The View button is always shown, but it only acts for types "0" to "3".
		btnView.setVisibility(View.VISIBLE);

		txtTitle = (TextView) findViewById(R.id.txtdialogtitle);
		TxtMessage = (TextView) findViewById(R.id.txtdialogmsg);

	};

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.btnok:

			finish();
			break;

		case R.id.btnView:

			// Type "0" opens /messages and "3" opens the page for MyApplication.pageid, both
			// through a session URL in a browser. "1" and "2" open TaskDetail. Any other type, or
			// none, leaves the dialog open.
			if ("0".equalsIgnoreCase(MyApplication.type)) {

				String url = ConstantCodes.BASE_URL
						+ "/login/api/getsession?ffauth_secret="
						+ ConstantCodes.APPLICATION_TOKEN_SECRET
						+ "&ffauth_device_id=" + ConstantCodes.DEVICE_ID
						+ "&prelogin=" + "/messages";

				Intent notificationIntent = new Intent(Intent.ACTION_VIEW);

				notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				notificationIntent.setData(Uri.parse(url));

				startActivity(notificationIntent);

				finish();

			} else if ("1".equalsIgnoreCase(MyApplication.type)) {

				// Without a task row, the dialog closes without opening TaskDetail.
				if (taskRow == null) {

					System.out.println("Task is null");
					finish();

				} else {

					Intent notificationIntent = new Intent(this,
							TaskDetail.class);

					// CLEAR_TOP with SINGLE_TOP brings an existing TaskDetail to the front and
					// delivers the new extras to it, instead of stacking a second copy.
					notificationIntent
							.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
									| Intent.FLAG_ACTIVITY_SINGLE_TOP);
					// MyApplication.id is passed under "extra_name" alongside the serialized task
					// row.
					notificationIntent.putExtra("extra_name",
							MyApplication.id);

					notificationIntent.putExtra("TaskRow", taskRow);
					startActivity(notificationIntent);

					finish();
				}

			} else if ("2".equalsIgnoreCase(MyApplication.type)) {

				if (taskRow == null) {

					System.out.println("Task is null");
					finish();

				} else {

					Intent notificationIntent = new Intent(this,
							TaskDetail.class);

					notificationIntent
							.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
									| Intent.FLAG_ACTIVITY_SINGLE_TOP);
					notificationIntent.putExtra("extra_name",
							MyApplication.id);

					notificationIntent.putExtra("TaskRow", taskRow);
					startActivity(notificationIntent);

					finish();
				}

			} else if ("3".equalsIgnoreCase(MyApplication.type)) {

				// MyApplication.pageid is appended as it is, with no URL encoding, after
				// "/page.aspx?id=".
				String url = ConstantCodes.BASE_URL
						+ "/login/api/getsession?ffauth_secret="
						+ ConstantCodes.APPLICATION_TOKEN_SECRET
						+ "&ffauth_device_id=" + ConstantCodes.DEVICE_ID
						+ "&prelogin=" + "/page.aspx?id="
						+ MyApplication.pageid;

				Log.e("Link_href", "/page.aspx?id=" + MyApplication.pageid);
				Intent notificationIntent = new Intent(Intent.ACTION_VIEW);

				notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				notificationIntent.setData(Uri.parse(url));

				startActivity(notificationIntent);

				finish();

			}

			break;
		}

	}

}
