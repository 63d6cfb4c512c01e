package com.zalnonor;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.zalnonor.constantclass.ConstantCodes;
import com.zalnonor.database.DBHelper;
import com.zalnonor.myapplication.MyApplication;

import java.net.URL;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import pojo.PojoTaskRow;

import xmlParser.HandlerBookMarks;
import xmlParser.HandlerCalPersonal;
import xmlParser.HandlerTaskPersonal;

/**
 * {@link IntentService} responsible for handling GCM messages.
 */
public class GCMIntentService extends GCMBaseIntentService {

	public GCMIntentService() {
		super("YOUR_GCM_SENDER_ID");
	}

	private static final String TAG = "GCMIntentService";
	private SharedPreferences MyPrefs;
	static String type, id;
	static Bundle extra;

	@Override
	protected void onRegistered(Context context, String regId) {

		// Only the length of the registration id is logged, not its value.
		Log.i(TAG, "Device registered: regId = " + regId.length());
		try {

			// display message on the screen
			GCMUtilities.displayMessage(context, getString(R.string.gcm_registered));

			// register received. so change the state of the registration
			GCMRegistrar.setRegisteredOnServer(context, true);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	protected void onUnregistered(Context context, String regId) {
		Log.i(TAG, "Device unregistered");
		// The server flag is cleared only if it was set, so a repeated unregister callback changes
		// nothing.
		if (GCMRegistrar.isRegisteredOnServer(context)) {
			GCMRegistrar.setRegisteredOnServer(context, false);
		} else {
			Log.i(TAG, "Ignoring unregister callback");
		}
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		Log.i(TAG, "Received message");
		// type, id and extra are static, so a later message overwrites them; each NotificationUpdate
		// takes its own copy when it is created, and hands it on to generateNotification.
		extra = intent.getExtras();
		String message = extra.getString("message");
		type = extra.getString("type");
		id = extra.getString("id");
		// The URLs built later read ConstantCodes, so the stored settings are copied in before the
		// background task starts.
		MyPrefs = context.getSharedPreferences(
				context.getString(R.string.app_name), Context.MODE_PRIVATE);
		ConstantCodes.BASE_URL = MyPrefs.getString("BASE_URL", "");
		ConstantCodes.APPLICATION_TOKEN_SECRET = MyPrefs.getString(
				context.getString(R.string.app_token_secret), "");
		ConstantCodes.DEVICE_ID = MyPrefs.getString(
				context.getString(R.string.device_id), "");
		ConstantCodes.PUSH_REGISTRATION_ID = MyPrefs.getString(
				context.getString(R.string.registration_id), "");
		// When no id was saved, the telephony id is used instead; the "" + prefix turns a null
		// result, or one the platform refuses, into the text "null".
		if (ConstantCodes.DEVICE_ID == null
				|| ConstantCodes.DEVICE_ID.trim().length() == 0) {
			TelephonyManager mngr = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			ConstantCodes.DEVICE_ID = "" + MyApplication.getDeviceId(mngr);
		}
		System.out.println("message " + message + "type " + type + "id " + id);
		// The fetch runs off the main thread; onPostExecute then posts the notification and closes
		// the database.
		new NotificationUpdate(context, message).execute();

	}

	@Override
	protected void onDeletedMessages(Context context, int total) {
		Log.i(TAG, "Received deleted messages notification");
		String message = getString(R.string.gcm_deleted, total);
		// generateNotification branches on the static type left by the last onMessage, not on
		// anything about the deleted messages. With no message before it, the notice takes the
		// messages branch (type 0) with its own text, and the fields are left unset again after it.
		boolean noMessage = extra == null;
		if (noMessage) {
			type = "0";
			extra = new Bundle();
			extra.putString("type", type);
			extra.putString("message", message);
		}
		// A notice has no task of its own: the task of a type 1 or 2 message comes only from that
		// message's NotificationUpdate.
		generateNotification(context, message, type, extra, null);
		if (noMessage) {
			type = null;
			extra = null;
		}
	}

	@Override
	public void onError(Context context, String errorId) {
		Log.i(TAG, "Received error: " + errorId);
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		// log message
		Log.i(TAG, "Received recoverable error: " + errorId);
		// The base class result decides whether registration is retried.
		return super.onRecoverableError(context, errorId);
	}

	/**
	 * Issues a notification to inform the user that server has sent a message. type, extra and
	 * taskRow are those of the message it tells of.
	 */
	private void generateNotification(Context context, String message, String type, Bundle extra,
			PojoTaskRow taskRow) {
		int icon = R.drawable.notification_icon;
		long when = System.currentTimeMillis();
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		MyPrefs = context.getSharedPreferences(
				context.getString(R.string.app_name), Context.MODE_PRIVATE);
		// A missing preference defaults to 2, so a user with no stored login state is treated as
		// logged out.
		int isLoggedOut = MyPrefs.getInt(
				context.getString(R.string.isUserLoggedOut), 2);

		if (isLoggedOut == 2) {

			/** 2 means userlogged out **/
			Notification notification = new Notification(icon, message, when);
			notification.defaults |= Notification.DEFAULT_SOUND;
			Intent notificationIntent = new Intent(context,
					SchoolCodeActivity.class);
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			String title = context.getString(R.string.app_name);
			// Request code 0 with FLAG_UPDATE_CURRENT means an existing pending intent is reused
			// and its extras replaced by this one's.
			PendingIntent intent = PendingIntent.getActivity(context, 0,
					notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			notification.setLatestEventInfo(context, title, message, intent);
			notification.flags |= Notification.FLAG_AUTO_CANCEL;

			// Every branch notifies with id 0, so each new notification replaces the one before
			// it.
			notificationManager.notify(0, notification);

		} else {
			ConstantCodes.BASE_URL = MyPrefs.getString("BASE_URL", "");
			ConstantCodes.APPLICATION_TOKEN_SECRET = MyPrefs.getString(
					context.getString(R.string.app_token_secret), "");
			ConstantCodes.DEVICE_ID = MyPrefs.getString(
					context.getString(R.string.device_id), "");
			ConstantCodes.PUSH_REGISTRATION_ID = MyPrefs.getString(
					context.getString(R.string.registration_id), "");
			if (ConstantCodes.DEVICE_ID == null
					|| ConstantCodes.DEVICE_ID.trim().length() == 0) {
				TelephonyManager mngr = (TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE);
				ConstantCodes.DEVICE_ID = "" + MyApplication.getDeviceId(mngr);
			}

			// When the app is on screen, a dialogue opens at once instead of a status bar
			// notification.
			if (BaseActivity.isApplicationVisible) {

				if (("1".equalsIgnoreCase(type) || "2".equalsIgnoreCase(type))
						&& taskRow == null) {

					System.out.println("Task is null");

				} else {

					Intent openNotification = new Intent(context,
							PushDialogue.class);
					// NEW_TASK is required because the activity is started from a service context
					// rather than an activity.
					openNotification.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TOP);
					// The dialogue gets its values through MyApplication's static fields; only the
					// task row travels in the intent.
					MyApplication.type = extra.getString("type");
					MyApplication.msg = extra.getString("message");
					MyApplication.id = extra.getString("id");
					MyApplication.pageid = extra.getString("pageid");
					openNotification.putExtra("TaskRow", taskRow);
					context.startActivity(openNotification);

				}

			} else {
				// Type 0 opens the messages page in a browser via a session link; types 1 and 2
				// open the stored task; type 3 opens a page by pageid. Any other type, or none,
				// posts nothing.
				if ("0".equalsIgnoreCase(type)) {
					/** 0 means messages **/
					Notification notification = new Notification(icon, message,
							when);
					/*
					 * 1. Sound 2. Vibrate 4. Lights Values can be used by
					 * themselves, or OR'ed with each other. E.g. this sounds,
					 * and vibrates as well: Notification
					 * .DEFAULT_SOUND|Notification.DEFAULT_VIBRATE
					 */
					notification.defaults |= Notification.DEFAULT_SOUND;

					String title = context.getString(R.string.app_name);

					// The secret and device id travel as query parameters so the link can open a
					// signed-in session.
					String Link_href = ConstantCodes.BASE_URL
							+ "/login/api/getsession" + "?ffauth_secret="
							+ ConstantCodes.APPLICATION_TOKEN_SECRET
							+ "&ffauth_device_id=" + ConstantCodes.DEVICE_ID
							+ "&prelogin=" + "/" + "messages";

					Intent myIntent = new Intent(Intent.ACTION_VIEW);
					myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TOP);

					Uri link = Uri.parse(Link_href);
					myIntent.setData(link);

					PendingIntent intent = PendingIntent.getActivity(context,
							0, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);

					notification.setLatestEventInfo(context, title, message,
							intent);
					notification.flags |= Notification.FLAG_AUTO_CANCEL;

					notificationManager.notify(0, notification);

				} else if ("1".equalsIgnoreCase(type)) {

					if (taskRow == null) {

						System.out.println("Task is null");

					} else {
						Notification notification = new Notification(icon,
								message, when);
						/*
						 * 1. Sound 2. Vibrate 4. Lights Values can be used by
						 * themselves, or OR'ed with each other. E.g. this
						 * sounds, and vibrates as well:
						 * Notification.DEFAULT_SOUND
						 * |Notification.DEFAULT_VIBRATE
						 */
						notification.defaults |= Notification.DEFAULT_SOUND;

						String title = context.getString(R.string.app_name);
						Intent openNotification = new Intent(context,
								TaskDetail.class);

						openNotification
								.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
										| Intent.FLAG_ACTIVITY_CLEAR_TOP);
						MyApplication.id = extra.getString("id");
						openNotification.putExtra("TaskRow", taskRow);
						openNotification.putExtra("extra_name1", id);

						PendingIntent intent = PendingIntent.getActivity(
								context, 0, openNotification,
								PendingIntent.FLAG_UPDATE_CURRENT);

						notification.setLatestEventInfo(context, title,
								message, intent);
						notification.flags |= Notification.FLAG_AUTO_CANCEL;

						notificationManager.notify(0, notification);

					}

				} else if ("2".equalsIgnoreCase(type)) {
					if (taskRow == null) {

						System.out.println("Task is null");

					} else {

						Notification notification = new Notification(icon,
								message, when);
						/*
						 * 1. Sound 2. Vibrate 4. Lights Values can be used by
						 * themselves, or OR'ed with each other. E.g. this
						 * sounds, and vibrates as well:
						 * Notification.DEFAULT_SOUND
						 * |Notification.DEFAULT_VIBRATE
						 */
						notification.defaults |= Notification.DEFAULT_SOUND;

						String title = context.getString(R.string.app_name);
						Intent openNotification = new Intent(context,
								TaskDetail.class);
						openNotification
								.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
										| Intent.FLAG_ACTIVITY_SINGLE_TOP);
						MyApplication.id = extra.getString("id");

						openNotification.putExtra("TaskRow", taskRow);
						openNotification.putExtra("extra_name1", id);

						PendingIntent intent = PendingIntent.getActivity(
								context, 0, openNotification,
								PendingIntent.FLAG_UPDATE_CURRENT);

						notification.setLatestEventInfo(context, title,
								message, intent);
						notification.flags |= Notification.FLAG_AUTO_CANCEL;

						notificationManager.notify(0, notification);

					}

				} else if ("3".equalsIgnoreCase(type)) {

					Notification notification = new Notification(icon, message,
							when);
					/*
					 * 1. Sound 2. Vibrate 4. Lights Values can be used by
					 * themselves, or OR'ed with each other. E.g. this sounds,
					 * and vibrates as well: Notification.DEFAULT_SOUND
					 * |Notification.DEFAULT_VIBRATE
					 */
					notification.defaults |= Notification.DEFAULT_SOUND;

					String title = context.getString(R.string.app_name);

					// pageid comes from the same push extras as the message and is appended to the
					// page path.
					String href = ConstantCodes.BASE_URL
							+ "/login/api/getsession" + "?ffauth_secret="
							+ ConstantCodes.APPLICATION_TOKEN_SECRET
							+ "&ffauth_device_id=" + ConstantCodes.DEVICE_ID
							+ "&prelogin=" + "/" + "page.aspx?id="
							+ extra.getString("pageid");
					Log.e("Link_href", "page id " + extra.getString("pageid"));

					Intent myIntent = new Intent(Intent.ACTION_VIEW);
					myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TOP);
					Uri link = Uri.parse(href);
					myIntent.setData(link);

					PendingIntent intent = PendingIntent.getActivity(context,
							0, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					notification.setLatestEventInfo(context, title, message,
							intent);
					notification.flags |= Notification.FLAG_AUTO_CANCEL;
					notificationManager.notify(0, notification);

				}

			}

		}
	}

	/**
	 * Opens its own connection to the database, separate from the one held by NotificationUpdate,
	 * and returns the task with this id, or null when no row has it.
	 */
	public PojoTaskRow getpushNoticationTask(String str) {
		PojoTaskRow taskRow = null;
		MyApplication.DB_PATH = getApplicationContext().getDatabasePath(
				DBHelper.DB_NAME).getAbsolutePath();
		SQLiteDatabase db = SQLiteDatabase.openDatabase(
				MyApplication.DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);
		// The reads below depend on SELECT * returning columns in table order: index 0 and index
		// 29 are not copied.
		Cursor cursor = db.rawQuery("SELECT * FROM Task where id=?",
				new String[] { String.valueOf(str) });
		Log.e("count", cursor.getCount() + "");
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			taskRow = new PojoTaskRow();
			if (taskRow != null) {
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

				String sub = BaseActivity.getSubject(taskRow);
				// With no subject, the sender stands in for it and the boolean records that it is
				// not a real subject.
				if (sub == null || sub.trim().length() == 0) {
					taskRow.setSubject(taskRow.getFrom());
					taskRow.setSubject(false);
				} else {
					taskRow.setSubject(sub);
					taskRow.setSubject(true);
				}

				taskRow.setColor(DiaryActivity.getSubjectId(sub));

			}
		}

		// The cursor is closed before the database that owns it.
		if (cursor != null) {
			cursor.close();
		}
		if (db != null)
			db.close();
		return taskRow;
	}

	/**
	 * Turns off resolving of external entities for the given reader, where
	 * the parser supports it.
	 */
	private static void disableExternalEntities(XMLReader reader) {
		// If the parser rejects either feature, the SAXException is ignored and parsing goes on
		// with the parser's defaults.
		try {
			reader.setFeature(
					"http://xml.org/sax/features/external-general-entities",
					false);
			reader.setFeature(
					"http://xml.org/sax/features/external-parameter-entities",
					false);
		} catch (SAXException e) {
			// parser does not support these features
		}
	}

	class NotificationUpdate extends AsyncTask<Object, Void, Void> {

		Context mContext;
		HandlerCalPersonal myXMLHandler1;
		HandlerTaskPersonal myXMLHandler2;
		HandlerBookMarks myXMLHandler3;
		String msg;
		String url;
		DBHelper dbhelper;
		SQLiteDatabase db;
		// This message's own values, which a later message can't overwrite.
		String type = GCMIntentService.type, id = GCMIntentService.id;
		Bundle extra = GCMIntentService.extra;
		PojoTaskRow taskRow;

		/**
		 * The database is opened when the task is created, on the calling thread, and stays open
		 * until onPostExecute.
		 */
		NotificationUpdate(Context c, String message) {
			mContext = c;
			msg = message;
			dbhelper = new DBHelper(mContext);
			db = SQLiteDatabase.openDatabase(
					mContext.getApplicationContext()
							.getDatabasePath(DBHelper.DB_NAME).getAbsolutePath(),
					null, SQLiteDatabase.OPEN_READWRITE);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected Void doInBackground(Object... params) {
			// Every exception is caught here, so onPostExecute always runs and a notification is
			// still attempted when the fetch or parse fails.
			try {

				// check for task
				if ("1".equalsIgnoreCase(type)
						|| "2".equalsIgnoreCase(type)) {

					url = ConstantCodes.BASE_URL
							+ "/tasks/personal.xml?ffauth_device_id="
							+ ConstantCodes.DEVICE_ID + "&ffauth_secret="
							+ ConstantCodes.APPLICATION_TOKEN_SECRET;
					// Only the base path is printed, leaving out the device id and secret.
					System.out.println("url " + ConstantCodes.BASE_URL
							+ "/tasks/personal.xml");
					myXMLHandler2 = new HandlerTaskPersonal();
					URL chUrl = new URL(url);
					SAXParserFactory sax2 = SAXParserFactory.newInstance();
					SAXParser pat2 = sax2.newSAXParser();
					XMLReader xr2 = pat2.getXMLReader();
					disableExternalEntities(xr2);
					xr2.setContentHandler(myXMLHandler2);
					InputSource inp2 = new InputSource(chUrl.openStream());
					xr2.parse(inp2);
					// The fetched tasks are saved before the lookup, so getpushNoticationTask can
					// find the task this message names.
					dbhelper.InsertTask(db,
							myXMLHandler2.getPersonlist());
					taskRow = getpushNoticationTask(id);

					// check for bookmark

				} else if ("3".equalsIgnoreCase(type)) {
					url = ConstantCodes.BASE_URL
							+ "/bookmarks?view=xml&ffauth_device_id="
							+ ConstantCodes.DEVICE_ID + "&ffauth_secret="
							+ ConstantCodes.APPLICATION_TOKEN_SECRET;
					myXMLHandler3 = new HandlerBookMarks();
					URL chUrl = new URL(url);
					SAXParserFactory sax11 = SAXParserFactory.newInstance();
					SAXParser pat2 = sax11.newSAXParser();
					XMLReader xr2 = pat2.getXMLReader();
					disableExternalEntities(xr2);
					xr2.setContentHandler(myXMLHandler3);
					InputSource inp2 = new InputSource(chUrl.openStream());
					xr2.parse(inp2);
					dbhelper.InsertBookMarks(db,
							myXMLHandler3.getBokmarksList());

				}
			} catch (Exception e) {
				System.out.println(e);
			}

			return null;
		}

		@SuppressLint("SimpleDateFormat")
		@Override
		protected void onPostExecute(Void result) {
			// Called before the database is closed; it runs on the main thread because it may
			// start an activity.
			generateNotification(mContext, msg, type, extra, taskRow);
			try {
				// Each handle is nulled after closing so a second close is skipped.
				if (db != null) {
					db.close();
					db = null;
				}

				if (dbhelper != null) {
					dbhelper.close();
					dbhelper = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			myXMLHandler2 = null;
			myXMLHandler3 = null;
		}

	}

}
